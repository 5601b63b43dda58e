package evbenia.SpeedCamera;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app on a drive: mvn -q test -Dtest=Drive -Dtrack=FILE [-Dfiles=DIR].
 * Robolectric is the phone; this does the phone's and the user's part: it grants the location
 * permission, turns GPS on, lends a speaker, copies DIR's files into the app's files folder,
 * launches MainActivity and starts the service it asks for. Each line of FILE is a GPS fix
 * "lat,lon,kmh[,bearing]", "tap" (the limit icon) or "wait MIN"; after each, one line prints what
 * the overlay shows: speed, distance, limit icon, text colour and, while shown, the web view's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Drive {
    @Test
    public void drive() throws Exception {
        Phone.setUp(true);
        String files = System.getProperty("files");
        if (files != null) {
            for (File f : new File(files).listFiles()) {
                Files.copy(f.toPath(), new File(Phone.app().getFilesDir(), f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.start(shadowOf(Phone.app()).getNextStartedService());
        for (String line : Files.readAllLines(new File(System.getProperty("track")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("tap")) {
                Phone.overlay().imageViewLimit.performClick();
                Phone.idle(600);
            } else if (line.startsWith("wait ")) {
                Phone.idle((long) (Double.parseDouble(line.substring(5)) * 60000));
            } else {
                String[] f = line.split(",");
                Phone.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]),
                        f.length > 3 ? Float.parseFloat(f[3]) : -1);
            }
            FloatWindowSmallView v = Phone.overlay();
            System.out.println(String.format("%-24s| %4s %8s %-10s #%08x %s", line, v.speedView.getText(),
                    v.distanceView.getText(), Phone.limitIcon(), v.speedView.getCurrentTextColor(),
                    v.small_web.getVisibility() == View.VISIBLE ? v.small_web.getUrl() : ""));
        }
        Phone.stop();
    }
}
