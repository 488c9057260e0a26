/*
 * Connects the engine's game-services requests to the activity's AdsProvider and sends every
 * asynchronous answer back through AMTRoot on the game thread. start must run first, because it
 * creates the provider; until then, and after destroy, each request answers false or an empty
 * string and sign-in only reports status. Login, silent login, logout and setStatusChecker all end
 * in reportStatus, which gives the stored status callback the current signed-in and supported
 * flags. Lifecycle calls are forwarded to the provider when one exists.
 */
package ads;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

/**
 * The advertising id and the engine's game-services calls, through the activity's AdsProvider.
 * Results reach the engine on the game thread; a request made while not signed in returns false.
 */
public class AdsManager {
    /**
     * Implemented by AMTActivity, which start passes in as the receiver of the id.
     */
    public interface AdvertisingIdListener {
        void onAdvertisingIdReceived(String id);
    }

    /**
     * Null until start runs and again after destroy; every method checks it directly or through
     * isLoggedIn before using it.
     */
    public AdsProvider provider = null;
    /**
     * Handle set by setStatusChecker; while it is 0, reportStatus sends nothing.
     */
    public long statusCallback = 0;
    /** Set while a game-services screen opened here is over the game, until the activity resumes. */
    public boolean screenShown = false;

    /**
     * With no running activity the runnable is dropped, so answers that arrive after the activity
     * is gone never reach the engine.
     */
    public static void runOnGameThread(Runnable runnable) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            activity.runOnGameThread(runnable);
        }
    }

    /**
     * Reads the advertising id on a new thread and hands it to the listener on the UI thread; with
     * no provider the id is null, which still lets the game view start.
     */
    public void start(AMTActivity activity) {
        // The provider is stored before the thread starts, so requests made while the id is still
        // being read already see it; the thread keeps its own reference in ads.
        AdsProvider ads = provider = activity.createAdsProvider();
        AdvertisingIdListener listener = activity;
        new Thread(() -> {
            String id = ads != null ? ads.getAdvertisingId(activity) : null;
            activity.runOnUiThread(() -> listener.onAdvertisingIdReceived(id));
        }).start();
    }

    public boolean isSupported() {
        return provider != null && provider.isSupported();
    }

    public boolean isLoggedIn() {
        return provider != null && provider.isSignedIn();
    }

    /** The checker hears the current status now and again after each login or logout. */
    public void setStatusChecker(long callback) {
        statusCallback = callback;
        reportStatus();
    }

    /**
     * The callback and both flags are read on the calling thread and captured, so the game thread
     * receives the state as it was at this call, not a later one.
     */
    public final void reportStatus() {
        long callback = statusCallback;
        boolean loggedIn = isLoggedIn();
        boolean supported = isSupported();
        if (callback != 0) {
            runOnGameThread(() -> AMTRoot.onGameCenterLoggedInStatusChanged(loggedIn, supported, callback));
        }
    }

    public void login() {
        signIn(false);
    }

    public void silentLogin() {
        signIn(true);
    }

    public final void signIn(boolean silent) {
        if (provider == null) {
            reportStatus();
            return;
        }
        // The values the provider reports are ignored; reportStatus reads isSignedIn again, so
        // success and failure are both reported the same way.
        provider.signIn(silent, (signedIn, error) -> reportStatus());
    }

    public void logout() {
        if (provider != null) {
            provider.signOut();
        }
        // Status is reported even with no provider, which gives the checker false for both flags.
        reportStatus();
    }

    public String getPlayerId() {
        return isLoggedIn() ? provider.getPlayerId() : "";
    }

    public String getPlayerName() {
        return isLoggedIn() ? provider.getPlayerName() : "";
    }

    public String getPlayerEmail() {
        return isLoggedIn() ? provider.getPlayerEmail() : "";
    }

    /**
     * True means only that the request was started; the list reaches the engine later through
     * callback.
     */
    public boolean loadAchievements(long callback) {
        if (!isLoggedIn()) {
            return false;
        }
        provider.loadAchievements((list, error) -> {
            // A null list is treated as empty, so the engine gets zero-length arrays, with success
            // false when error is set.
            AdsProvider.Achievement[] items = list != null ? list : new AdsProvider.Achievement[0];
            String[] ids = new String[items.length];
            String[] titles = new String[items.length];
            String[] descriptions = new String[items.length];
            double[] percents = new double[items.length];
            boolean[] completed = new boolean[items.length];
            boolean[] hidden = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                ids[i] = items[i].id;
                titles[i] = items[i].title;
                descriptions[i] = items[i].description;
                percents[i] = items[i].percent;
                // Completion is derived from the percent: 100 or more gives true, 99.5 gives
                // false.
                completed[i] = items[i].percent >= 100;
                hidden[i] = items[i].hidden;
            }
            runOnGameThread(() -> AMTRoot.onGameCenterLoadAchievementsComplete(error == null, ids, titles, descriptions,
                    percents, completed, hidden, callback));
        });
        return true;
    }

    public boolean updateAchievementProgress(String id, double percent, long callback) {
        if (!isLoggedIn()) {
            return false;
        }
        provider.updateAchievement(id, percent,
                (done, error) -> runOnGameThread(() -> AMTRoot.onGameCenterAchievementUpdated(error == null, id, callback)));
        return true;
    }

    public boolean submitScoreToLeaderboard(long score, String leaderboardId) {
        // The provider answers at once, so no callback is involved.
        return isLoggedIn() && provider.submitScore(leaderboardId, score);
    }

    public final boolean screenOpened(boolean shown) {
        // The flag is only ever set here: a false result never clears a screen recorded earlier;
        // only onResume does that. The argument is returned unchanged so the show methods can wrap
        // their own result.
        screenShown |= shown;
        return shown;
    }

    public boolean showLeaderboardsUI(String leaderboardId) {
        return screenOpened(isLoggedIn() && provider.showLeaderboards(leaderboardId));
    }

    public boolean showAchievementsUI() {
        return screenOpened(isLoggedIn() && provider.showAchievements());
    }

    public boolean showSettingsUI() {
        return screenOpened(isLoggedIn() && provider.showSettings());
    }

    public boolean showReviewUI() {
        // A review screen needs a provider but not a signed-in player.
        return screenOpened(provider != null && provider.showReview());
    }

    /** Message boxes would open under a game-services screen, so they are answered at once meanwhile. */
    public boolean isMessageBoxSuppressed() {
        return screenShown;
    }

    public boolean loadGame(String name, long callback) {
        if (!isLoggedIn()) {
            return false;
        }
        provider.loadGame(name, (data, error) -> runOnGameThread(() -> AMTRoot.onGameCenterLoadGameFinished(data, error, callback)));
        return true;
    }

    public boolean saveGame(byte[] data, String name, long callback) {
        if (!isLoggedIn()) {
            return false;
        }
        provider.saveGame(name, data,
                (saved, error) -> runOnGameThread(() -> AMTRoot.onGameCenterSaveGameFinished(error == null, error, callback)));
        return true;
    }

    public boolean getFriends(long callback) {
        if (!isLoggedIn()) {
            return false;
        }
        // Only the list reaches the engine; the provider's error is not passed on.
        provider.getFriends((list, error) -> runOnGameThread(() -> AMTRoot.onGameCenterGetFriendsComplete(list, callback)));
        return true;
    }

    public void onStart() {
        if (provider != null) {
            provider.onStart();
        }
    }

    public void onResume() {
        // Cleared before forwarding, because resuming means any game-services screen opened over
        // the game has closed.
        screenShown = false;
        if (provider != null) {
            provider.onResume();
        }
    }

    public void onPause() {
        if (provider != null) {
            provider.onPause();
        }
    }

    public void onStop() {
        if (provider != null) {
            provider.onStop();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (provider != null) {
            provider.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void destroy(AMTActivity activity) {
        if (provider != null) {
            provider.destroy();
        }
        // Later calls then behave as if no provider had been created.
        provider = null;
    }
}
