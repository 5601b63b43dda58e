/*
 * Runs MainActivity without the location permission and then with it. A denial must finish without
 * starting the service; a granted permission must start FloatWindowService and finish at once.
 * Phone.setUp(false) leaves the permission ungranted.
 */
package evbenia.SpeedCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsServiceOnlyWithLocationPermission() throws Exception {
        Phone.setUp(false);
        Phone.start();   // the service, started without the permission, lets MainActivity ask
        // getNextStartedActivity takes the intent that the unpermitted service sent, and it must
        // name MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        Phone.stop();
        MainActivity asking = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 0 is MainActivity's REQUEST_GPS.
        assertEquals(0, shadowOf(asking).getLastRequestedPermission().requestCode);
        asking.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // No started service after the denial, yet the activity still finishes.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertTrue(asking.isFinishing());

        // With the permission now granted, a new activity takes the branch in onCreate that starts
        // the service and finishes without asking.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(granted.isFinishing());
    }
}
