/*
 * Keeps a single floating overlay view, added to the system window manager on demand, and sends
 * speed, distance, limit-sign, colour, clock and web-panel updates into its child views. All state
 * is static, so every caller shares the same window, layout parameters and cached values for the
 * life of the process. Each update method checks that the window exists and quietly does nothing
 * if it doesn't, so nothing shows until createSmallWindow has run. removeSmallWindow clears the
 * reference, so a later create adds a fresh view. updateMaxSpeed and updateTotalDis also record
 * their values in static fields even while no window exists.
 */
package evbenia.SpeedCamera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyWindowManager {
    static boolean flag_ask = false;
    static boolean info_flag = true;
    private static ActivityManager mActivityManager;
    private static WindowManager mWindowManager;
    static long nomove_secs;
    static int ox = -1;
    static int oy = -1;
    /**
     * Read only the first time the layout parameters are built, for the saved SmallX and SmallY
     * position.
     */
    static SharedPreferences prefs;
    static long s_bonus;
    static long s_tstamp;
    static int screenHeight;
    static int screenWidth;
    static long secs;
    private static FloatWindowSmallView smallWindow;
    /**
     * Built once and reused across remove and create cycles, so a recreated window keeps these
     * parameters rather than rereading the saved position.
     */
    private static WindowManager.LayoutParams smallWindowParams;

    /**
     * Last values passed to updateMaxSpeed and updateTotalDis, kept whether or not a window is
     * shown.
     */
    static int myspeed;
    static long bonus;
    static float mydis;

    public void restartSmallWindow(Context context) {
        createSmallWindow(context);
    }

    public static void createSmallWindow(Context context) {
        WindowManager windowManager = getWindowManager(context);
        // The screen size is read again on every call, before the existing-window check, so these
        // fields follow the current display even when no new view is made.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        // While a window exists a further call adds nothing, so restartSmallWindow only brings a
        // view back after removeSmallWindow.
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context);
            if (smallWindowParams == null) {
                smallWindowParams = new WindowManager.LayoutParams();
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // From Android 8.0 onward, overlays over other apps must use
                // TYPE_APPLICATION_OVERLAY. Older releases use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    smallWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    smallWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                // Not focusable, so key input stays with the app behind. Not touch modal, so
                // touches outside the overlay reach the windows beneath it.
                smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = FloatWindowSmallView.viewWidth;
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                prefs = context.getSharedPreferences("SpeedCamera", Context.MODE_PRIVATE);
                // The default x of the full screen width puts the window at the right edge. The
                // default y is one eighth down, e.g. 240 on a 1920-pixel-tall screen.
                smallWindowParams.x = prefs.getInt("SmallX", screenWidth);
                smallWindowParams.y = prefs.getInt("SmallY", screenHeight / 8);
            }
            // The view gets the same params object that addView uses.
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            getWindowManager(context).removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void updateSpeed(int speed, int distance, Context context) {
        if (smallWindow != null) {
            Log.d("speedcam", "upt speed=" + speed);
            // A negative speed means GPS is off. The view shows placeholders and stops keeping the
            // screen on until a speed comes again.
            if (speed < 0) {
                smallWindow.speedView.setText("---");
                smallWindow.distanceView.setText("停用GPS");
                smallWindow.speedView.setKeepScreenOn(false);
                return;
            }
            smallWindow.speedView.setKeepScreenOn(true);
            smallWindow.speedView.setText(String.valueOf(speed));
            // Below 1000 the distance shows in metres, e.g. 850米. From 1000 up it shows in
            // kilometres with one decimal in the default locale, so 1234 gives 1.2km.
            if (distance < 1000) {
                smallWindow.distanceView.setText(distance + "米");
                return;
            }
            smallWindow.distanceView.setText(String.format("%.1f", distance / 1000.0f) + "km");
        }
    }

    /**
     * Shows the embedded web view and loads the URL into it. hide_smallweb later hides the view
     * again but leaves the loaded page in place.
     */
    public static void updatePass(String url) {
        if (smallWindow != null) {
            smallWindow.small_web.setVisibility(View.VISIBLE);
            Log.d("speedcam", "open pass url=" + url);
            smallWindow.small_web.loadUrl(url);
        }
    }

    public static void updateAdd(String url) {
        if (smallWindow != null) {
            smallWindow.small_web.setVisibility(View.VISIBLE);
            Log.d("speedcam", "open pass url=" + url);
            smallWindow.small_web.loadUrl(url);
        }
    }

    public static void hide_smallweb() {
        if (smallWindow != null) {
            smallWindow.small_web.setVisibility(View.GONE);
        }
    }

    /**
     * The same colour goes to all four text views, so speed, distance, max-speed and
     * total-distance labels always match.
     */
    public static void updateSpeedColor(int color, Context context) {
        if (smallWindow != null) {
            smallWindow.speedView.setTextColor(color);
            smallWindow.distanceView.setTextColor(color);
            smallWindow.maxSpeedView.setTextColor(color);
            smallWindow.totaldisView.setTextColor(color);
        }
    }

    public static void updateCname(String name, Context context) {
    }

    public static void updateSpeedLimit_add(Context context) {
        if (smallWindow != null) {
            smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_addcam);
        }
    }

    /**
     * Only the exact values 20, 30 and so on up to 110 get their own sign. Any other value, e.g.
     * 45 or 120, falls back to the 60 sign.
     */
    public static void updateSpeedLimit(int limit, Context context) {
        if (smallWindow != null) {
            if (limit == 20) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s20);
            } else if (limit == 30) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s30);
            } else if (limit == 40) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s40);
            } else if (limit == 50) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s50);
            } else if (limit == 60) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s60);
            } else if (limit == 70) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s70);
            } else if (limit == 80) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s80);
            } else if (limit == 90) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s90);
            } else if (limit == 100) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s100);
            } else if (limit == 110) {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s110);
            } else {
                smallWindow.imageViewLimit.setBackgroundResource(R.mipmap.ic_s60);
            }
        }
    }

    /**
     * Stored even with no window. The label reads like 87:max.
     */
    public static void updateMaxSpeed(int speed) {
        myspeed = speed;
        if (smallWindow != null) {
            smallWindow.maxSpeedView.setText(speed + ":max");
        }
    }

    /**
     * Writes the current time into the same label updateMaxSpeed uses, so the label shows
     * whichever of these was called last.
     */
    public static void chg_info() {
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        if (smallWindow != null) {
            smallWindow.maxSpeedView.setText(time);
        }
    }

    public static void update_dsptime(String time) {
        if (smallWindow != null) {
            smallWindow.maxSpeedView.setText(time);
        }
    }

    public static void updateTotalDis(float distance) {
        mydis = distance;
        if (smallWindow != null) {
            // The ###.# pattern drops a trailing zero, so 2000 metres shows as "2 km" and 12345
            // metres as "12.3 km".
            smallWindow.totaldisView.setText(new DecimalFormat("###.#").format(distance / 1000.0f) + " km");
        }
    }

    public static boolean isWindowShowing() {
        if (smallWindow != null) {
            return true;
        }
        return false;
    }

    /**
     * The WindowManager is fetched from the first context passed in and cached. Later contexts are
     * used only for everything else.
     */
    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
}
