package facebook;

import android.content.Intent;

/**
 * The Facebook SDK behind ShareHandler: login, logout and sharing, each answered through its
 * Result (error is null on success).
 */
public interface FacebookProvider {

    /**
     * ShareHandler turns a null error into empty bytes for the engine.
     */
    interface Result {
        void done(boolean success, String error);
    }

    void login(Result result);
    void logout(Result result);
    void share(String message, String imageUrl, Result result);

    /**
     * Lifecycle hooks forwarded by ShareHandler. They are empty by default so a provider overrides
     * only what it needs.
     */
    default void onStart() {}
    default void onResume() {}
    default void onPause() {}
    default void onStop() {}
    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
