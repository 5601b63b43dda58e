package evbenia.SpeedCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating overlay that MyWindowManager adds to the screen: speed, distance to the nearest
 * camera, max speed or clock, total distance, the limit icon and a small web view.
 */
public class FloatWindowSmallView extends LinearLayout {
    // Size of the window, read from the layout.
    public static int viewWidth;
    public static int viewHeight;

    TextView speedView, distanceView, maxSpeedView, totaldisView;
    ImageView imageViewLimit;
    WebView small_web;
    private WindowManager.LayoutParams mParams;
    // Where the finger went down (screen) and where the window was then.
    private float xDown, yDown;
    private int xStart, yStart;
    private boolean moved;

    public FloatWindowSmallView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        View view = findViewById(R.id.small_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        speedView = findViewById(R.id.speedView);
        distanceView = findViewById(R.id.distanceView);
        maxSpeedView = findViewById(R.id.maxSpeedView);
        totaldisView = findViewById(R.id.totaldisView);
        imageViewLimit = findViewById(R.id.imageViewLimit);
        small_web = findViewById(R.id.small_web);
        // A tap on the limit icon (ic_addcam away from cameras) asks the service to add a camera here.
        imageViewLimit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowService.flag_pushadd = true;
            }
        });
    }

    // A finger that travels drags the window, even from the icon; one that stays is a tap.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onTouchEvent(event) && moved;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getRawX();
                yDown = event.getRawY();
                xStart = mParams.x;
                yStart = mParams.y;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - xDown), dy = (int) (event.getRawY() - yDown);
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (moved || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    moved = true;
                    mParams.x = xStart + dx;
                    mParams.y = yStart + dy;
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(this, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    getContext().getSharedPreferences("SpeedCamera", Context.MODE_PRIVATE).edit()
                            .putInt("SmallX", mParams.x).putInt("SmallY", mParams.y).commit();
                }
                break;
        }
        return true;
    }

    /** The same params object that the window uses. */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }
}
