/*
 * Drives the game-services bridge through AMTRoot in a launched activity. Launcher.play runs
 * scripted engine calls and UI steps, and Launcher.await waits for a named engine callback to
 * appear among the stub's recorded calls. One test follows a signed-in player through achievements
 * and saved games. One checks what is refused while signed out or with no provider. One shows how
 * message boxes behave while a game-services screen is open.
 */
package ads;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
    }

    @Test
    public void loginReportsToTheStatusCheckerAndOpensPlayerAchievementsAndSavedGames() throws Exception {
        // Setting the status checker reports the current state straight away, before any login,
        // with the checker's id 9.
        Launcher.play("AMTRoot.gameCenterSetStatusChecker 9");
        assertNotNull(Launcher.await("onGameCenterLoggedInStatusChanged(false, true, 9)"));
        Launcher.play("AMTRoot.gameCenterLogin");
        assertNotNull(Launcher.await("onGameCenterLoggedInStatusChanged(true, true, 9)"));
        // Once logged in, the id comes back synchronously from AMTRoot without waiting on a
        // callback.
        assertEquals("local-player", AMTRoot.gameCenterGetPlayerId());
        Launcher.play("AMTRoot.gameCenterUpdateAchievementProgress \"first_win\" 50.0 4");
        assertNotNull(Launcher.await("onGameCenterAchievementUpdated(true, first_win, 4)"));
        Launcher.play("AMTRoot.gameCenterLoadAchievements 5");
        // After one update at 50.0, loading returns that single achievement across the parallel
        // arrays, with its progress 50.0 in the matching slot.
        assertNotNull(Launcher.await("onGameCenterLoadAchievementsComplete(true, [first_win], [first_win], [], [50.0], [false], [false], 5)"));
        Launcher.play("AMTRoot.gameCenterSaveGame \"level=3\" \"slot1\" 6");
        assertNotNull(Launcher.await("onGameCenterSaveGameFinished(true, null, 6)"));
        Launcher.play("AMTRoot.gameCenterLoadGame \"slot1\" 7");
        // The slot written just above reads back with the same text, so a save and a load
        // round-trip through the provider.
        assertNotNull(Launcher.await("onGameCenterLoadGameFinished(level=3, null, 7)"));
    }

    @Test
    public void signedOutOrWithoutAProviderRequestsAreRefused() throws Exception {
        // A silent login does not sign the player in here, so the synchronous queries answer false
        // or an empty name.
        Launcher.play("AMTRoot.gameCenterSilentLogin");
        assertFalse(AMTRoot.gameCenterIsLoggedIn());
        assertEquals("", AMTRoot.gameCenterGetPlayerName());
        assertFalse(AMTRoot.gameCenterLoadGame("slot1", 7));
        assertFalse(AMTRoot.gameCenterShowAchievementsUI());
        Launcher.play("AMTRoot.gameCenterLogin");
        Launcher.play("AMTRoot.gameCenterLogout");
        // After a logout the friends request is refused at once rather than queued.
        assertFalse(AMTRoot.gameCenterGetFriends(8));

        // With the provider removed, login cannot proceed, and the checker hears false with its
        // second flag false as well.
        activity.getAdsManager().provider = null;
        Launcher.play("AMTRoot.gameCenterSetStatusChecker 9");
        Launcher.play("AMTRoot.gameCenterLogin");
        assertNotNull(Launcher.await("onGameCenterLoggedInStatusChanged(false, false, 9)"));
    }

    @Test
    public void messageBoxesAreAnsweredAtOnceWhileAGameServicesScreenIsOpen() throws Exception {
        Launcher.play("AMTRoot.gameCenterLogin");
        assertTrue(AMTRoot.gameCenterShowLeaderboardsUI("best"));
        // While the leaderboards screen is open, a message box is not shown but closed at once
        // with its id.
        Launcher.play("AMTRoot.showMessageBox \"Title\" \"Text\" 8");
        assertNotNull(Launcher.await("onMessageBoxClosed(8)"));
        // Pausing and resuming ends that state, so the next box is shown as a dialog and waits for
        // the user instead of closing.
        Launcher.play("pause");
        Launcher.play("resume");
        Launcher.play("AMTRoot.showMessageBox \"Title\" \"Text\" 10");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(EngineStub.calls.contains("onMessageBoxClosed(10)"));
    }
}
