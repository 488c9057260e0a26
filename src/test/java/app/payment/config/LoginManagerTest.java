/*
 * Checks that launching MainActivity registers the app's device id with EnjoylixServer, and that
 * enjoylixInit then reports a successful login, echoing 41.
 */
package app.payment.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evriren.MainActivity;
import com.evriren.host.EnjoylixServer;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Cleared before launch, so the containsValue check can only pass through this launch's
        // own registration.
        EnjoylixServer.devices.clear();
        activity = Launcher.launch();
    }

    @Test
    public void startupSignsInAndEnjoylixInitReportsTheLogin() throws Exception {
        assertTrue(EnjoylixServer.devices.containsValue(activity.getAppInfo().deviceId));
        Launcher.play("AMTRoot.enjoylixInit \"amt_game\" 41 7");
        assertEquals("onEnjoylixLoginResult(true, 41)", Launcher.await("onEnjoylixLoginResult"));
    }
}
