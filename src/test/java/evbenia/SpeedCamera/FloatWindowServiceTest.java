package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest {
    // Camera 101 of taiwan_free.and: limit 50, at 25.0400, 121.5600.
    static final double LAT = 25.0400, LON = 121.5600;

    @Before
    public void setUp() throws Exception {
        Phone.setUp(true);
    }

    @After
    public void tearDown() {
        Phone.stop();
    }

    static int metres(double lat1, double lon1, double lat2, double lon2) {
        float[] r = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, r);
        return (int) r[0];
    }

    @Test
    public void fixNearCameraShowsDistanceAndLimit() {
        Phone.start();
        assertNotNull(Phone.overlay());
        Phone.fix(LAT - 0.001, LON, 30, 0);
        assertEquals(metres(LAT - 0.001, LON, LAT, LON) + "米", Phone.overlay().distanceView.getText().toString());
        assertEquals("ic_s50", Phone.limitIcon());
    }
}
