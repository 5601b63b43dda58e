/*
 * Checks that Camera and Cctv store the distance and bearing from a given fix, and that they sort
 * by that distance. Both use the same two points: one 0.01° west of the origin and one 0.005°
 * north of it.
 */
package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    static Location at(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    static final double LAT = 25.04, LON = 121.56;

    /** For a point 0.01° due west: whole metres, and a bearing near 270 rather than -90. */
    static void assertDueWest(int distance, int bear) {
        // The expected value is distanceTo cut to an int, so the stored distance must be
        // truncated, not rounded. At 25.04° latitude, 0.01° of longitude is about 1009 m.
        assertEquals((int) at(LAT, LON).distanceTo(at(LAT, LON - 0.01)), distance);
        // The range around 270 also fails a raw -90 from a signed bearing, so the class must bring
        // bearings into 0–360.
        assertTrue(String.valueOf(bear), bear >= 268 && bear <= 272);
    }

    @Test
    public void cameraMeasuresFromHereAndSortsNearestFirst() {
        Camera west = new Camera(1, "west", LAT, LON - 0.01, false, false, 50, "n", 0);
        Camera north = new Camera(2, "north", LAT + 0.005, LON, false, false, 60, "n", 0);
        List<Camera> cams = Arrays.asList(west, north);
        for (Camera c : cams) c.calDistance(at(LAT, LON));
        assertDueWest(west.distance, west.bear);
        // North is 0.005° of latitude away, about 556 m, against about 1009 m west, so after
        // sorting it must come first.
        Collections.sort(cams);
        assertSame(north, cams.get(0));
    }

    @Test
    public void cctvMeasuresFromHereAndSortsNearestFirst() {
        Cctv west = new Cctv(1, "west", "http://cctv.example/1", LAT, LON - 0.01);
        Cctv north = new Cctv(2, "north", "http://cctv.example/2", LAT + 0.005, LON);
        List<Cctv> cams = Arrays.asList(west, north);
        for (Cctv c : cams) c.calDistance(at(LAT, LON));
        assertDueWest(west.distance, west.bear);
        Collections.sort(cams);
        assertSame(north, cams.get(0));
    }
}
