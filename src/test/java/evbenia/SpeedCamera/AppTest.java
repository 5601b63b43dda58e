package evbenia.SpeedCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests of the running app: a fresh phone with the location permission, the service stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void setUpPhone() throws Exception {
        Phone.setUp(true);
    }

    @After
    public void stopService() {
        Phone.stop();
    }
}
