/*
 * Plays ad commands into a launched MainActivity and checks the engine callbacks that come back.
 * The last argument of each callback repeats the number passed with its command.
 */
package app.engine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evriren.AMTRoot;
import com.evriren.MainActivity;
import com.evriren.host.EngineStub;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    @Test
    public void preparedAdIsThereAndShowingItRewardsOnce() throws Exception {
        Launcher.play("AMTRoot.prepareAd 1 \"level_end\" 11 0");
        assertNotNull(Launcher.await("onAdPrepared(1, level_end, true, 11)"));
        assertTrue(AMTRoot.hasAd(1, "level_end", 0));
        // One show uses up a prepared ad: the reward callback carries 1 here, hasAd then turns
        // false, and the next show without a new prepare carries 0.
        Launcher.play("AMTRoot.showAd 1 \"level_end\" 12 0");
        assertNotNull(Launcher.await("onAdReward(1, 1, 0.0, 12)"));
        assertFalse(AMTRoot.hasAd(1, "level_end", 0));
        Launcher.play("AMTRoot.showAd 1 \"level_end\" 13 0");
        assertNotNull(Launcher.await("onAdReward(1, 0, 0.0, 13)"));
    }

    @Test
    public void tapjoyIsReadyOnceAdsAreInitialisedAndSpendingReportsTheBalance() throws Exception {
        // Before AMTRoot.initAds, these calls report not ready and a spend is refused.
        assertFalse(AMTRoot.isTapjoyReady());
        assertFalse(AMTRoot.spendTapjoy(5));
        Launcher.play("AMTRoot.initAds");
        // initAds is expected to fetch its parameters from the engine through getTapjoyParams.
        assertTrue(EngineStub.calls.contains("getTapjoyParams()"));
        assertTrue(AMTRoot.isTapjoyReady() && AMTRoot.isTapjoyReadyToSpend() && AMTRoot.showTapjoy());
        Launcher.play("AMTRoot.spendTapjoy 5");
        // Spending 5 is expected to report 0 in both arguments.
        assertNotNull(Launcher.await("onTapjoySpendCurrency(0, 0)"));
    }

    @Test
    public void withoutAProviderAdsAnswerNotReady() throws Exception {
        // Clearing the provider field makes prepare answer false and show give a reward of 0,
        // while still echoing 21 and 22.
        activity.getSocialManager().provider = null;
        Launcher.play("AMTRoot.prepareAd 1 \"z\" 21 0");
        Launcher.play("AMTRoot.showAd 1 \"z\" 22 0");
        assertNotNull(Launcher.await("onAdPrepared(1, z, false, 21)"));
        assertNotNull(Launcher.await("onAdReward(1, 0, 0.0, 22)"));
        Launcher.play("AMTRoot.initAds");
        assertFalse(AMTRoot.showTapjoy());
    }
}
