package push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push messaging service (Firebase Cloud Messaging), which cannot be had here: it
 * hands out this install's registration token, made once and kept in the app's preferences.
 */
public class PushMessaging {
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_messaging", 0);
        String token = prefs.getString("token", null);
        // Never renewed, unlike FCM, which may rotate a token.
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
