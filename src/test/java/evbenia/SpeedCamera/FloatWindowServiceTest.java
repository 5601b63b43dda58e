/*
 * Integration tests of FloatWindowService driven through Phone. Each test seeds preferences or
 * files in the app's files folder, starts the service, feeds GPS fixes or lets looper time pass.
 * It then reads the overlay's texts, limit icon and speed colour, the last sound and service
 * fields. AppTest gives each test a fresh phone, so a Phone.stop followed by Phone.start inside a
 * test acts as a service restart in one process.
 */
package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class FloatWindowServiceTest extends AppTest {
    // Camera 101 of taiwan_free.and: limit 50, at 25.0400, 121.5600; 102 (limit 60) lies 330 m north.
    static final double LAT = 25.0400, LON = 121.5600;
    /**
     * Compared with the speed view's text colour to tell the plain in-range display from the
     * warning state.
     */
    static final int ORANGE = Color.parseColor("#ffa500"), WARNING = Color.parseColor("#ea3a3a");

    /**
     * Truncated to whole metres, the same form the distance view is expected to show.
     */
    static int metres(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return (int) r[0];
    }

    static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("SpeedCamera", Context.MODE_PRIVATE);
    }

    static String distance() {
        return Phone.overlay().distanceView.getText().toString();
    }

    static int colour() {
        return Phone.overlay().speedView.getCurrentTextColor();
    }

    static boolean hasCamera(FloatWindowService s, int cid) {
        for (Camera c : s.CameraStands) if (c.cid == cid) return true;
        return false;
    }

    /**
     * Files go into getFilesDir, which is where these tests place the extra camera, update, add
     * and delete lists that the service reads at start.
     */
    static void writeFile(String name, String text) throws Exception {
        Files.write(new File(Phone.app().getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    /** The small web view shows an address holding part, and hides again ms later, not before. */
    static void assertWebShownFor(String part, long ms) {
        WebView web = Phone.overlay().small_web;
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains(part));
        // Idling ms-1000 and then 1000 pins the hide time to within its last second: still visible
        // just before, gone at ms.
        Phone.idle(ms - 1000);
        assertEquals(View.VISIBLE, web.getVisibility());
        Phone.idle(1000);
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void startShowsOverlayInModeColourWithSavedTotals() {
        // max_speed is held in m/s: 25 × 3.6 shows as 90. A total of 12345 m shows as 12.3 km.
        // URL_PASS carries an old pd date that the start must replace with today's.
        prefs().edit().putString("CMODE", "M").putFloat("total_distance", 12345f).putFloat("max_speed", 25f)
                .putString("URL_PASS", "http://app.speedcam.example/speedcams/his_a.php?uid=x&pd=20000101").commit();
        Phone.start();
        assertEquals(Color.GREEN, colour());
        assertEquals("mode_m", Phone.sound());
        assertEquals("12.3 km", Phone.overlay().totaldisView.getText().toString());
        assertEquals("90:max", Phone.overlay().maxSpeedView.getText().toString());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(prefs().getString("URL_PASS", "").endsWith("&pd=" + today));
    }

    @Test
    public void worldAndExtraFilesWarnLikeTheFreeCameras() throws Exception {
        // Lines here hold lat, lon, a type letter, a limit and a name. Each fix below is 0.0005°
        // (about 55 m) north of one of these cameras and must show that camera's limit.
        writeFile("speedcam.txt", "24.5000,121.0000,n,70,World road\n");
        writeFile("speedcam_ext.txt", "24.6000,121.0000,H,40,Extra road\n");
        FloatWindowService s = Phone.start();
        // Camera 101 still being loaded shows that these files add to the built-in list rather
        // than replace it.
        assertTrue(hasCamera(s, 101));
        Phone.fix(24.5005, 121.0, 50, -1);
        assertEquals("ic_s70", Phone.limitIcon());
        assertEquals(WARNING, colour());
        Phone.fix(24.6005, 121.0, 50, -1);
        assertEquals("ic_s40", Phone.limitIcon());
        assertEquals(WARNING, colour());
    }

    @Test
    public void fixedCamerasNeedFlagAndABadlySignedUpdateIsRefused() throws Exception {
        // Camera 105 (F, limit 40) at 25.0540; 104 (limit 80) lies 389 m south of this fix.
        Phone.start();
        // 105 lies about 55 m north of this fix. Without flag_fcam that fixed camera is ignored
        // and 104 is used. After setting the flag and restarting, 105's limit of 40 shows.
        Phone.fix(25.0535, LON, 50, 0);
        assertEquals("ic_s80", Phone.limitIcon());
        assertEquals(ORANGE, colour());
        Phone.stop();
        prefs().edit().putBoolean("flag_fcam", true).commit();
        Phone.start();
        Phone.fix(25.0535, LON, 50, 0);
        assertEquals("ic_s40", Phone.limitIcon());
        assertEquals(WARNING, colour());
        Phone.stop();

        // The header's digest does not match, so the whole update is refused: camera 201 is absent
        // and the built-in 101 stays.
        writeFile("taiwan_upt.and", "20261201,0123456789abcdef0123456789abcdef\n"
                + "1,201,Update road,25.0802,121.6002,60,n,0,60\n");
        FloatWindowService s = Phone.start();
        assertFalse(hasCamera(s, 201));
        assertTrue(hasCamera(s, 101));
    }

    @Test
    public void driveWarnsByDistanceSpeedAndBearingThenPasses() {
        Phone.start();
        // 0.010° of latitude is about 1.1 km, which shows in kilometres with one decimal. That far
        // out, the icon is the add-camera one.
        Phone.fix(LAT - 0.010, LON, 50, 0);
        assertEquals("1.1km", distance());
        assertEquals("ic_addcam", Phone.limitIcon());
        // 250 m before the camera: warned at 60 km/h (300 m) but not at 50 (200 m), nor 60° off its angle
        Phone.fix(LAT - 0.00225, LON, 60, 60);
        assertEquals(metres(LAT - 0.00225, LON, LAT, LON) + "米", distance());
        assertEquals("ic_s50", Phone.limitIcon());
        assertEquals(ORANGE, colour());
        Phone.fix(LAT - 0.00225, LON, 50, 0);
        assertEquals(ORANGE, colour());
        Phone.fix(LAT - 0.00225, LON, 70, 0);
        assertEquals(WARNING, colour());
        assertEquals("s300_50", Phone.sound());

        // About 11 m before camera 101. The max speed stays at the earlier 70 although this fix is
        // 60.
        Phone.fix(LAT - 0.0001, LON, 60, 0);
        assertEquals("70:max", Phone.overlay().maxSpeedView.getText().toString());
        // The total is the sum of the legs between successive fixes, about 862 m + 239 m. The
        // repeated fixes at one point add nothing, and 2 m covers float rounding.
        float driven = metres(LAT - 0.010, LON, LAT - 0.00225, LON) + metres(LAT - 0.00225, LON, LAT - 0.0001, LON);
        assertEquals(driven, FloatWindowService.total_distance, 2);
        assertEquals(new DecimalFormat("###.#").format(FloatWindowService.total_distance / 1000) + " km",
                Phone.overlay().totaldisView.getText().toString());
        // Reaching the camera reports a pass for 101 in the web view, which shows for 8 s.
        assertWebShownFor("/pass.php?cid=101&", 8000);
    }

    @Test
    public void eachModeLeavesOutItsCameraTypes() {
        // Each row is a CMODE and the sorted types left in cs2k after a fix on camera 101. TreeSet
        // puts uppercase before lowercase, so n comes last.
        String[][] kept = {{"A", "[H, N, S, n]"}, {"N", "[H, N]"}, {"S", "[H, S]"}, {"M", "[n]"}, {"H", "[H, N, S]"}};
        for (String[] k : kept) {
            prefs().edit().putString("CMODE", k[0]).commit();
            FloatWindowService s = Phone.start();
            Phone.fix(LAT, LON, 50, 0);
            Set<String> types = new TreeSet<>();
            for (Camera c : s.cs2k) types.add(c.ctype);
            assertEquals(k[0], k[1], types.toString());
            // Stopping inside the loop makes each start create the service again, so it reads the
            // new CMODE.
            Phone.stop();
        }
    }

    @Test
    public void gpsStopsWithoutMovementOrProviderAndAStartBringsItBack() {
        // With a two-minute limit, the fix 1.1 km on after 90 s restarts the count. At 60 s past
        // it the speed still shows, and at 120 s GPS stops.
        prefs().edit().putInt("nomove_min", 2).commit();
        Phone.start();
        Phone.fix(LAT - 0.02, LON, 50, 0);
        Phone.idle(90_000);
        Phone.fix(LAT - 0.01, LON, 50, 0);   // 1.1 km on: two more minutes
        Phone.idle(60_000);
        assertEquals("50", Phone.overlay().speedView.getText().toString());
        Phone.idle(60_000);
        assertEquals("---", Phone.overlay().speedView.getText().toString());
        assertEquals("停用GPS", distance());
        assertTrue(shadowOf(Phone.locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(Phone.overlay().speedView.getKeepScreenOn());

        // A start command to the running service turns GPS back on after it stopped.
        Phone.start();
        Phone.fix(LAT - 0.01, LON, 40, 0);
        assertEquals("40", Phone.overlay().speedView.getText().toString());
        assertTrue(Phone.overlay().speedView.getKeepScreenOn());
        shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // idle(0) lets the provider-disabled callback run before the checks.
        Phone.idle(0);
        assertEquals("---", Phone.overlay().speedView.getText().toString());
        assertEquals("停用GPS", distance());
        assertTrue(shadowOf(Phone.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopSavesTotalsForTheNextStart() throws Exception {
        // The wake lock from the first start is kept so it can be checked as released after stop,
        // since the second start must not take another.
        PowerManager.WakeLock lock = Phone.start().wakeLock;
        Phone.start();   // started again while running: still one wake lock, one GPS listener
        assertEquals(1, shadowOf(Phone.locationManager()).getLocationUpdateListeners().size());
        Phone.fix(LAT - 0.02, LON, 72, 0);
        Phone.fix(LAT - 0.019, LON, 40, 0);
        float driven = FloatWindowService.total_distance;
        // The player is kept before stop so its END state proves it was released.
        MediaPlayer sound = FloatWindowService.mp;
        Phone.stop();
        assertFalse(lock.isHeld());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        // Blanking the text and then idling a second would show any clock still ticking, since it
        // would write the text again.
        Phone.overlay().maxSpeedView.setText("");
        Phone.idle(1000);   // the clock no longer ticks on the overlay
        assertEquals("", Phone.overlay().maxSpeedView.getText().toString());
        // a new process: no window, no statics
        MyWindowManager.removeSmallWindow(Phone.app());
        // setUp zeroes total_distance and max_speed, so the values after this start can only come
        // from what stop saved.
        Phone.setUp(true);
        Phone.start();
        assertEquals(new DecimalFormat("###.#").format(driven / 1000) + " km",
                Phone.overlay().totaldisView.getText().toString());
        assertEquals("72:max", Phone.overlay().maxSpeedView.getText().toString());
    }

    @Test
    public void tapAwayFromCamerasAddsOneThatOutlivesARestart() throws Exception {
        // In mode S the added camera gets type S and a limit of 50, as the saved line ends show.
        prefs().edit().putString("CMODE", "S").commit();
        FloatWindowService s = Phone.start();
        // About 3.3 km north of camera 101, far from any camera, so the icon offers to add one.
        Phone.fix(25.0700, LON, 43, 0);
        assertEquals("ic_addcam", Phone.limitIcon());
        Phone.overlay().imageViewLimit.performClick();
        // 600 ms lets the service act on flag_pushadd and write user_add.txt.
        Phone.idle(600);
        String added = new String(Files.readAllBytes(new File(s.getFilesDir(), "user_add.txt").toPath()), "UTF-8");
        assertTrue(added, added.startsWith("30001,") && added.endsWith(",50,S\n"));
        assertTrue(hasCamera(s, 30001));
        assertWebShownFor("/user_add.php?", 12000);

        Phone.stop();
        // A restart reads user_add.txt back, so the added camera stays.
        assertTrue(hasCamera(Phone.start(), 30001));
    }

    @Test
    public void deletedCameraIsSkipped() throws Exception {
        // One cid per line. With 101 skipped, the nearest is 102 at 25.0430, about 222 m from this
        // fix.
        writeFile("user_del.txt", "101\n");
        Phone.start();
        Phone.fix(LAT + 0.001, LON, 30, 0);
        assertEquals("ic_s60", Phone.limitIcon());
        assertEquals(metres(LAT + 0.001, LON, 25.0430, LON) + "米", distance());
    }

    static Location at(long time, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void betterLocationByAgeThenAccuracy() {
        FloatWindowService s = Phone.start();
        // 121 s is just over two minutes. A fix that much newer wins even with 500 m accuracy, one
        // that much older loses even at 1 m, and one only 1 s older wins on better accuracy.
        long now = 1_000_000_000L;
        Location best = at(now, 10);
        assertTrue(s.isBetterLocation(at(now + 121_000, 500), best));
        assertFalse(s.isBetterLocation(at(now - 121_000, 1), best));
        assertTrue(s.isBetterLocation(at(now - 1000, 5), best));
    }
}
