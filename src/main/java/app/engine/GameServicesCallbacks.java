/*
 * Bridges game-services requests between Java callers and the native engine. queueRequest moves
 * the call onto the game thread, where sendRequest asks AMTRoot for a request id and stores the
 * callback under it in pendingCallbacks. When onRequestFinished later receives that id, it parses
 * the payload as a plist, removes the entry and hands the result to the callback on the UI thread.
 * A callback whose request finishes while no activity is running is dropped.
 */
package app.engine;

import android.app.Activity;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.util.HashMap;
import java.util.Map;

import plist.PlistParser;

public abstract class GameServicesCallbacks {
    /**
     * Keyed by the id from makeGSRequest; a finished id with no entry is ignored.
     */
    public static final HashMap<Long, ResponseCallback> pendingCallbacks = new HashMap<>();

    public static long createRequestQueue(int maxTimesToTryProcessQueue, boolean stopOnError, int maxTimesToTryEachRequest, int timeOut, boolean dumpQueueWhenStart) {
        return AMTRoot.createGSQueue(maxTimesToTryProcessQueue, stopOnError, maxTimesToTryEachRequest, timeOut, dumpQueueWhenStart);
    }

    public static void notifyFailure(ResponseCallback onResponse) {
        // Failures carry an empty map, status 0 and an empty message.
        onResponse.onResult(false, new HashMap(), 0, "");
    }

    /**
     * An id of 0 means the request was not created. The failure then goes to the UI thread, and
     * only if an activity is running. Any other id keeps the callback until onRequestFinished takes
     * it.
     */
    public static void sendRequest(String endpoint, String body, long queueId, ResponseCallback onResponse) {
        long id = AMTRoot.makeGSRequest(endpoint, body, queueId);
        if (id == 0) {
            if (onResponse != null) {
                Activity activity = AMTActivity.getRunningInstance();
                if (activity != null) {
                    activity.runOnUiThread(() -> notifyFailure(onResponse));
                    return;
                }
                return;
            }
            return;
        }
        if (onResponse != null) {
            pendingCallbacks.put(id, onResponse);
        }
    }

    public static void deliverResult(ResponseCallback onResponse, boolean success, Map data, int httpStatus, String errorMessage) {
        onResponse.onResult(success, data, httpStatus, errorMessage);
    }

    public static boolean queueRequest(String endpoint, String body, long queueId, ResponseCallback onResponse) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null) {
            if (onResponse != null) {
                // Unlike the other failure paths, this one calls back at once, on the calling
                // thread.
                onResponse.onResult(false, new HashMap(), 0, "");
            }
            return false;
        }
        activity.runOnGameThread(() -> sendRequest(endpoint, body, queueId, onResponse));
        return true;
    }

    public static void onRequestFinished(long requestId, boolean success, String payload, int httpStatus, String errorMessage) {
        ResponseCallback callback = pendingCallbacks.get(requestId);
        if (callback != null) {
            Map data = null;
            if (success) {
                try {
                    // A payload that fails to parse is only logged, and the callback then gets
                    // success true with an empty map.
                    data = PlistParser.parse(payload);
                } catch (Exception e) {
                    AMTActivity.logDebug("GSProtocolRequest", "Fail to parse plist string! Exception: " + e.getLocalizedMessage());
                }
            }
            if (data == null) {
                data = new HashMap();
            }
            // The entry is removed before delivery, so when no activity is running the callback is
            // dropped rather than retried.
            pendingCallbacks.remove(requestId);
            Activity activity = AMTActivity.getRunningInstance();
            if (activity != null) {
                Map result = data;
                activity.runOnUiThread(() -> deliverResult(callback, success, result, httpStatus, errorMessage));
            }
        }
    }

    public interface ResponseCallback {
        void onResult(boolean success, Map data, int status, String message);
    }
}
