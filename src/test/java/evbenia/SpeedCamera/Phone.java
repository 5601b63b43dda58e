package evbenia.SpeedCamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The phone's and the user's part around the app under Robolectric: the location permission, the
 * GPS provider, the speaker, the device id, GPS fixes and the passing of time. Used by the tests
 * and by Drive.
 */
final class Phone {
    static ServiceController<FloatWindowService> service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fresh phone: the app's statics as a new process has them, GPS on, a speaker, a device id. */
    static void setUp(boolean grantLocation) throws Exception {
        set(MyWindowManager.class, "smallWindow", null);
        set(MyWindowManager.class, "smallWindowParams", null);
        set(MyWindowManager.class, "mWindowManager", null);
        FloatWindowService.currentLocation = null;
        FloatWindowService.oldLocation = null;
        FloatWindowService.total_distance = 0;
        FloatWindowService.max_speed = 0;
        FloatWindowService.per5h = 2001.0f;
        FloatWindowService.flag_pushadd = false;
        FloatWindowService.enable_gps = true;
        FloatWindowService.mp = null;
        if (grantLocation) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c2e9b7d4e11");
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the service as Android does for startService(intent): created once, then started again. */
    static FloatWindowService start(Intent intent) {
        if (service == null) service = Robolectric.buildService(FloatWindowService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, 1);
        idle(0);
        return service.get();
    }

    static FloatWindowService start() {
        return start(new Intent(app(), FloatWindowService.class));
    }

    static void stop() {
        if (service != null) service.destroy();
        service = null;
    }

    /** One GPS fix; a negative bearing means none. */
    static void fix(double lat, double lon, float kmh, float bearing) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(5);
        loc.setSpeed(kmh / 3.6f);
        if (bearing >= 0) loc.setBearing(bearing);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(loc);
        idle(0);
    }

    /** Lets ms milliseconds pass on the main looper. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The overlay on the screen, or null. */
    static FloatWindowSmallView overlay() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (View v : views) if (v instanceof FloatWindowSmallView) return (FloatWindowSmallView) v;
        return null;
    }

    /** Resource name of the limit icon that the overlay shows. */
    static String limitIcon() {
        FloatWindowSmallView v = overlay();
        int id = shadowOf(v.imageViewLimit.getBackground()).getCreatedFromResId();
        return id == 0 ? null : app().getResources().getResourceEntryName(id);
    }

    /** Resource name of the sound that the service played last. */
    static String sound() {
        return app().getResources().getResourceEntryName(shadowOf(FloatWindowService.mp).getSourceResId());
    }
}
