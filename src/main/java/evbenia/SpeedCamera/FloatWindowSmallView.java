package evbenia.SpeedCamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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

    public FloatWindowSmallView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        View view = findViewById(R.id.small_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        speedView = (TextView) findViewById(R.id.speedView);
        distanceView = (TextView) findViewById(R.id.distanceView);
        maxSpeedView = (TextView) findViewById(R.id.maxSpeedView);
        totaldisView = (TextView) findViewById(R.id.totaldisView);
        imageViewLimit = (ImageView) findViewById(R.id.imageViewLimit);
        small_web = (WebView) findViewById(R.id.small_web);
    }

    /** The same params object that the window uses. */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }
}
