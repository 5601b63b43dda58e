package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

public class OverlayTest extends AppTest {
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void dragMovesWindowAndSavesItWhileATouchThatStaysIsATap() {
        Phone.start();
        FloatWindowSmallView v = Phone.overlay();
        v.measure(View.MeasureSpec.makeMeasureSpec(FloatWindowSmallView.viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(FloatWindowSmallView.viewHeight, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, FloatWindowSmallView.viewWidth, FloatWindowSmallView.viewHeight);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
        int x = p.x, y = p.y;

        // from the limit icon, 50 right and 80 down
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_MOVE, 40, 50);
        touch(v, MotionEvent.ACTION_MOVE, 60, 90);
        touch(v, MotionEvent.ACTION_UP, 60, 90);
        Phone.idle(0);
        assertEquals(x + 50, p.x);
        assertEquals(y + 80, p.y);
        SharedPreferences prefs = Phone.app().getSharedPreferences("SpeedCamera", 0);
        assertEquals(x + 50, prefs.getInt("SmallX", -1));
        assertEquals(y + 80, prefs.getInt("SmallY", -1));
        assertFalse(FloatWindowService.flag_pushadd);

        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 11, 10);
        Phone.idle(0);
        assertEquals(x + 50, p.x);
        assertTrue(FloatWindowService.flag_pushadd);
    }
}
