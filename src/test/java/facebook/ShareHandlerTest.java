/*
 * Checks that Facebook requests started from the engine side report back to the engine. Each test
 * launches the app, plays AMTRoot calls as script lines, and waits for an onFacebookResult call
 * carrying the same callback id. In the first test, login runs before share.
 */
package facebook;

import static org.junit.Assert.assertNotNull;

import com.evriren.MainActivity;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareHandlerTest {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    @Test
    public void shareAfterLoginReportsItsResult() throws Exception {
        Launcher.play("AMTRoot.facebookLogin 1");
        // Launcher.await gives null when no recorded engine call starts with this prefix within 10
        // s. The empty third field is the error bytes decoded as text, and the final 0 is their
        // length.
        assertNotNull(Launcher.await("onFacebookResult(true, 1, , 0)"));
        Launcher.play("AMTRoot.facebookShare \"I won\" \"\" 2");
        assertNotNull(Launcher.await("onFacebookResult(true, 2, , 0)"));
    }

    @Test
    public void withoutAProviderCallsFailWithTheReason() throws Exception {
        // Nulling the share handler's provider before the share call should send the request down
        // its failure path.
        activity.getShareHandler().provider = null;
        Launcher.play("AMTRoot.facebookShare \"I won\" \"\" 3");
        // 25 is the byte length of "Facebook is not available", which is sent along with the error
        // bytes.
        assertNotNull(Launcher.await("onFacebookResult(false, 3, Facebook is not available, 25)"));
    }
}
