package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FloatWindowServiceTest extends AppTest {
    // Camera 101 of taiwan_free.and: limit 50, at 25.0400, 121.5600; 102 (limit 60) lies 330 m north.
    static final double LAT = 25.0400, LON = 121.5600;

    static int metres(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return (int) r[0];
    }

    static String distance() {
        return Phone.overlay().distanceView.getText().toString();
    }

    static boolean hasCamera(FloatWindowService s, int cid) {
        for (Camera c : s.CameraStands) if (c.cid == cid) return true;
        return false;
    }

    static void writeFile(String name, String text) throws Exception {
        Files.write(new File(Phone.app().getFilesDir(), name).toPath(), text.getBytes("UTF-8"));
    }

    static void setMode(String mode) {
        Phone.app().getSharedPreferences("SpeedCamera", Context.MODE_PRIVATE).edit().putString("CMODE", mode).commit();
    }

    @Test
    public void fixNearCameraShowsDistanceAndLimit() {
        Phone.start();
        assertNotNull(Phone.overlay());
        Phone.fix(LAT - 0.001, LON, 30, 0);
        assertEquals(metres(LAT - 0.001, LON, LAT, LON) + "米", distance());
        assertEquals("ic_s50", Phone.limitIcon());
    }

    @Test
    public void tapAwayFromCamerasAddsOneThatOutlivesARestart() throws Exception {
        setMode("S");
        FloatWindowService s = Phone.start();
        Phone.fix(25.0700, LON, 43, 0);
        assertEquals("ic_addcam", Phone.limitIcon());
        Phone.overlay().imageViewLimit.performClick();
        Phone.idle(600);
        String added = new String(Files.readAllBytes(new File(s.getFilesDir(), "user_add.txt").toPath()), "UTF-8");
        assertTrue(added, added.startsWith("30001,") && added.endsWith(",50,S\n"));
        assertTrue(hasCamera(s, 30001));
        View web = Phone.overlay().small_web;
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(Phone.overlay().small_web).getLastLoadedUrl().contains("/user_add.php?"));
        Phone.idle(11000);
        assertEquals(View.VISIBLE, web.getVisibility());
        Phone.idle(1000);
        assertEquals(View.GONE, web.getVisibility());

        Phone.stop();
        assertTrue(hasCamera(Phone.start(), 30001));
    }

    @Test
    public void deletedCameraIsSkipped() throws Exception {
        writeFile("user_del.txt", "101\n");
        Phone.start();
        Phone.fix(LAT + 0.001, LON, 30, 0);
        assertEquals("ic_s60", Phone.limitIcon());
        assertEquals(metres(LAT + 0.001, LON, 25.0430, LON) + "米", distance());
    }
}
