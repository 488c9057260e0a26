package ads;

import android.content.Context;
import android.content.Intent;

/**
 * The device's advertising id and the game-services SDK (sign-in, player, achievements,
 * leaderboards, saved games, friends, review) behind AdsManager. Asynchronous results reach the
 * Result given with the request; error is null on success.
 */
public interface AdsProvider {

    /**
     * One callback per request; value may be null on failure, and AdsManager treats a null
     * achievement list as empty.
     */
    interface Result<T> {
        void done(T value, String error);
    }

    class Achievement {
        public String id;
        public String title;
        public String description;
        /**
         * Progress in percent; AdsManager counts 100 or more as completed.
         */
        public double percent;
        public boolean hidden;
    }

    /** Blocks, so it is called off the main thread. */
    String getAdvertisingId(Context context);
    boolean isSupported();
    boolean isSignedIn();
    void signIn(boolean silent, Result<Boolean> result);
    void signOut();
    String getPlayerId();
    String getPlayerName();
    String getPlayerEmail();
    void loadAchievements(Result<Achievement[]> result);
    void updateAchievement(String id, double percent, Result<Boolean> result);
    /**
     * This call and the show calls return at once, telling whether the request was taken.
     */
    boolean submitScore(String leaderboardId, long score);
    boolean showLeaderboards(String leaderboardId);
    boolean showAchievements();
    boolean showSettings();
    boolean showReview();
    void loadGame(String name, Result<byte[]> result);
    void saveGame(String name, byte[] data, Result<Boolean> result);
    void getFriends(Result<String> result);

    /**
     * Lifecycle hooks that AdsManager forwards; a provider that needs none keeps these empty
     * defaults.
     */
    default void onStart() {}
    default void onResume() {}
    default void onPause() {}
    default void onStop() {}
    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
    default void destroy() {}
}
