/*
 * Mirrors all drawing of this ConstraintLayout left to right about its own centre whenever the
 * public ishud switch is on, and draws normally otherwise. Only drawing is changed, not layout.
 */
package evbenia.SpeedCamera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class HUDLayout extends ConstraintLayout {

    /* when set, the content is drawn mirrored horizontally for head-up display use */
    public boolean ishud = false;

    public HUDLayout(Context context) {
        super(context);
    }

    public HUDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HUDLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (this.ishud) {
            canvas.save();
            // Scaling x by -1 about the centre maps x to width - x, so on a 400-pixel-wide view a
            // child at x=10 lands at x=390. The save and restore keep the flip from affecting
            // later drawing on the same canvas.
            canvas.scale(-1.0f, 1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
            super.dispatchDraw(canvas);
            canvas.restore();
            return;
        }
        super.dispatchDraw(canvas);
    }
}
