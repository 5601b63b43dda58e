/*
 * Entry activity that starts FloatWindowService only when fine location is granted. onCreate
 * checks the permission and either starts the service or asks for it, and the answer then decides
 * in onRequestPermissionsResult. The activity finishes right after starting the service or after
 * any answer, so it never stays open.
 */
package evbenia.SpeedCamera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The launcher's entry: asks for the location permission when it is missing (the service can't,
 * being no Activity), starts FloatWindowService once it is granted, and finishes.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_GPS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, FloatWindowService.class));
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_GPS);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, and that is fine location in both request arrays. An
        // empty array, as from an interrupted request, starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, FloatWindowService.class));
        }
        // Finishing on a denial too means nothing runs; the user has to open the app again to be
        // asked again.
        finish();
    }
}
