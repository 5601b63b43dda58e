/*
 * Tests the overlay's touch handling, its removal and return, and HUDLayout's mirroring. Touches
 * go to the whole view so its intercept decides between a drag of the window and a click on a
 * child. Mirroring is checked by drawing into a bitmap and reading pixels.
 */
package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class OverlayTest extends AppTest {
    static void touch(View v, int action, float x, float y) {
        // With no offset applied, the raw coordinates that the overlay reads equal x and y.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void dragMovesWindowAndSavesItWhileATouchThatStaysIsATap() {
        Phone.start();
        FloatWindowSmallView v = Phone.overlay();
        // Measuring and laying out at the window size puts children under the touch points;
        // without it, nothing lies under (10, 10).
        v.measure(View.MeasureSpec.makeMeasureSpec(FloatWindowSmallView.viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(FloatWindowSmallView.viewHeight, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, FloatWindowSmallView.viewWidth, FloatWindowSmallView.viewHeight);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
        int x = p.x, y = p.y;

        // from the limit icon, 50 right and 80 down
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        // 30 and 40 from the down point is past the touch slop, so from here the window follows
        // the finger and events are intercepted from the icon.
        touch(v, MotionEvent.ACTION_MOVE, 40, 50);
        touch(v, MotionEvent.ACTION_MOVE, 60, 90);
        touch(v, MotionEvent.ACTION_UP, 60, 90);
        Phone.idle(0);
        // The window moves by the whole travel from the down point, 60-10 and 90-10, not by the
        // per-move steps.
        assertEquals(x + 50, p.x);
        assertEquals(y + 80, p.y);
        SharedPreferences prefs = Phone.app().getSharedPreferences("SpeedCamera", Context.MODE_PRIVATE);
        assertEquals(x + 50, prefs.getInt("SmallX", -1));
        assertEquals(y + 80, prefs.getInt("SmallY", -1));
        // A drag must not count as a tap on the icon.
        assertFalse(FloatWindowService.flag_pushadd);

        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        // One pixel of travel stays inside the slop, so the icon gets the touch. idle(0) then runs
        // the click that the view posts on release.
        touch(v, MotionEvent.ACTION_UP, 11, 10);
        Phone.idle(0);
        assertEquals(x + 50, p.x);
        assertTrue(FloatWindowService.flag_pushadd);
    }

    @Test
    public void removedOverlayIgnoresUpdatesUntilTheServicePutsItBack() throws Exception {
        Phone.start();
        FloatWindowSmallView old = Phone.overlay();
        MyWindowManager.removeSmallWindow(Phone.app());
        assertNull(Phone.overlay());
        // An update after removal must not reach the detached view.
        MyWindowManager.updateSpeed(99, 5, Phone.app());
        assertFalse(old.speedView.getText().toString().equals("99"));
        // the service's one-second check runs on a timer thread and posts to the main looper
        long end = System.currentTimeMillis() + 3000;
        // Polling in wall-clock time, up to 3 s, lets the timer thread fire; each pass runs the
        // posts it made on the looper.
        while (Phone.overlay() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Phone.idle(0);
        }
        assertNotNull(Phone.overlay());
    }

    static int[] leftAndRight(boolean hud) {
        HUDLayout layout = new HUDLayout(Phone.app());
        // Set before measuring and drawing, so the draw uses the chosen mode.
        layout.ishud = hud;
        View left = new View(Phone.app());
        left.setBackgroundColor(Color.RED);
        // A red child 50 px wide in the left half of a 100 px layout.
        layout.addView(left, new ConstraintLayout.LayoutParams(50, 10));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 10);
        Bitmap bitmap = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Pixels at x = 10 and x = 90. Plain layout gives red on the left and transparent 0 on the
        // right; HUD mode swaps them.
        return new int[]{bitmap.getPixel(10, 5), bitmap.getPixel(90, 5)};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hudMirrorsChildrenLeftToRight() {
        int[] plain = leftAndRight(false), hud = leftAndRight(true);
        assertEquals(Color.RED, plain[0]);
        assertEquals(0, plain[1]);
        assertEquals(0, hud[0]);
        assertEquals(Color.RED, hud[1]);
    }
}
