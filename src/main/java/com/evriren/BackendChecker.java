package com.evriren;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Checks that the game's backend answers: requests the URL off the main thread and reports code 0
 * when its HTTP code is one of the allowed codes, else that code, or -1 with the error's message when
 * the request fails. The result is delivered on the UI thread.
 */
public class BackendChecker {
    public interface Callback {
        void onChecked(int code, String message);
    }

    /**
     * Integer[] so Arrays.asList gives a list that contains can match against the boxed response
     * code.
     */
    public static void check(AMTActivity activity, String url, Integer[] codes, Callback callback) {
        new Thread(() -> {
            int code;
            String message;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int responseCode = connection.getResponseCode();
                // Only the status code is read; the body is never opened.
                connection.disconnect();
                // With allowed codes {200, 204}, a 204 gives 0 and a 503 gives 503.
                code = Arrays.asList(codes).contains(responseCode) ? 0 : responseCode;
                message = "HTTP " + responseCode;
            } catch (Exception e) {
                code = -1;
                // String.valueOf turns a null message into the text "null".
                message = String.valueOf(e.getMessage());
            }
            int result = code;
            String text = message;
            activity.runOnUiThread(() -> callback.onChecked(result, text));
        }).start();
    }
}
