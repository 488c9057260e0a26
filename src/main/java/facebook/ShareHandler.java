/*
 * Gives the engine's Facebook calls one entry point. The provider is fetched from the running
 * activity once, at construction. Login, logout and share each forward to it with a Result that
 * relays to report, together with the caller's callback id. With no provider, the same calls
 * report failure at once with a fixed message, and the lifecycle methods do nothing.
 */
package facebook;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.nio.charset.StandardCharsets;

/**
 * Facebook login, logout and share for the engine through the activity's FacebookProvider; each
 * result reaches onFacebookResult on the game thread, with the error text as UTF-8 bytes.
 */
public class ShareHandler {
    /**
     * Null when no activity was running at construction, and it is never fetched again, so every
     * method checks it first.
     */
    public FacebookProvider provider = null;

    public ShareHandler() {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            provider = activity.createFacebookProvider();
        }
    }

    public static void report(boolean success, String error, long callback) {
        // A null error is sent as an empty array, so a success normally carries zero bytes; an
        // error such as "no net" would carry six.
        byte[] errorBytes = (error == null ? "" : error).getBytes(StandardCharsets.UTF_8);
        AMTActivity activity = AMTActivity.getRunningInstance();
        // With no running activity the result is dropped, and that callback never hears back.
        if (activity != null) {
            activity.runOnGameThread(() -> AMTRoot.onFacebookResult(success, callback, errorBytes, errorBytes.length));
        }
    }

    public void login(long callback) {
        if (provider == null) {
            report(false, "Facebook is not available", callback);
            return;
        }
        // The callback id is captured in the lambda, so an answer that arrives later still reaches
        // the request that asked for it.
        provider.login((success, error) -> report(success, error, callback));
    }

    public void logout(long callback) {
        if (provider == null) {
            report(false, "Facebook is not available", callback);
            return;
        }
        provider.logout((success, error) -> report(success, error, callback));
    }

    public void share(String message, String imageUrl, long callback) {
        if (provider == null) {
            report(false, "Facebook is not available", callback);
            return;
        }
        provider.share(message, imageUrl, (success, error) -> report(success, error, callback));
    }

    public void onStart() {
        if (provider != null) {
            provider.onStart();
        }
    }

    public void onResume() {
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
}
