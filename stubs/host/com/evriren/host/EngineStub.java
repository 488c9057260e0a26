package com.evriren.host;

import android.graphics.Bitmap;
import android.content.res.AssetManager;

import com.evriren.AMTRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native game engine (a whole engine is not rebuilt here). It answers AMTRoot's
 * native methods: every call is printed with its arguments and recorded in {@link #calls}; a method
 * with a result answers from {@link #answers} when a value is set for its name, else true, 1, 0 or "".
 * makeGSRequest hands the request to the game-server stand-in {@link GameServer}. The engine's side
 * of the bridge (its calls into AMTRoot) is played from a script by {@link Launcher}.
 */
@Implements(AMTRoot.class)
public class EngineStub {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<>());
    public static String lastPrinted = "";

    public static String call(String name, Object... args) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            text.append(i > 0 ? ", " : "").append(show(args[i]));
        }
        String line = text.append(')').toString();
        calls.add(line);
        // Repeats of one call, such as process() on every frame, are printed once.
        if (!line.equals(lastPrinted)) {
            System.out.println("engine <- " + line);
        }
        lastPrinted = line;
        return name;
    }

    public static Object answer(String name, Object fallback) {
        Object value = answers.get(name);
        return value != null ? value : fallback;
    }

    public static String show(Object arg) {
        if (arg instanceof byte[]) {
            return new String((byte[]) arg, StandardCharsets.UTF_8);
        }
        if (arg instanceof Bitmap) {
            return "Bitmap(" + ((Bitmap) arg).getWidth() + "x" + ((Bitmap) arg).getHeight() + ")";
        }
        if (arg instanceof AssetManager) {
            return "assets";
        }
        if (arg instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Object[]) arg) {
                text.append(text.length() > 1 ? ", " : "").append(show(item));
            }
            return text.append(']').toString();
        }
        if (arg != null && arg.getClass().isArray()) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < java.lang.reflect.Array.getLength(arg); i++) {
                text.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(arg, i));
            }
            return text.append(']').toString();
        }
        return String.valueOf(arg);
    }

    @Implementation
    protected static void cancelGSRequest(long taskId) {
        call("cancelGSRequest", taskId);
    }

    @Implementation
    protected static long createGSQueue(int maxTimesToTryProcessQueue, boolean stopOnError, int maxTimesToTryEachRequest, int timeOut, boolean dumpQueueWhenStart) {
        return ((Number) answer(call("createGSQueue", maxTimesToTryProcessQueue, stopOnError, maxTimesToTryEachRequest, timeOut, dumpQueueWhenStart), 1L)).longValue();
    }

    @Implementation
    protected static long makeGSRequest(String endpoint, String body, long queueId) {
        return GameServer.request(endpoint, body, queueId);
    }

    @Implementation
    protected static void removeGSQueue(long queueId) {
        call("removeGSQueue", queueId);
    }

    @Implementation
    protected static String getAdServiceParams(int service_code) {
        return (String) answer(call("getAdServiceParams", service_code), "");
    }

    @Implementation
    protected static String getTapjoyParams() {
        return (String) answer(call("getTapjoyParams"), "");
    }

    @Implementation
    protected static int multiplayerNeedRunInBg() {
        return ((Number) answer(call("multiplayerNeedRunInBg"), 0)).intValue();
    }

    @Implementation
    protected static void onFacebookResult(boolean success, long callback, byte[] errorBytes, int errorBytesSize) {
        call("onFacebookResult", success, callback, errorBytes, errorBytesSize);
    }

    @Implementation
    protected static void onReceivePushNotification(String payload) {
        call("onReceivePushNotification", payload);
    }

    @Implementation
    protected static void onRegisterPushNotification(boolean registered, String token, long pushNotificationTask) {
        call("onRegisterPushNotification", registered, token, pushNotificationTask);
    }

    @Implementation
    protected static void onReceiveLocalNotification(int notificationID) {
        call("onReceiveLocalNotification", notificationID);
    }

    @Implementation
    protected static void onNotificationAvailabilityChanged(boolean isAvailable, long callback) {
        call("onNotificationAvailabilityChanged", isAvailable, callback);
    }

    @Implementation
    protected static boolean init(AssetManager assets, String filesPath, String cachePath, String externalPath, String packageName, String appVersion, String deviceModel, String language, float density, int screenWidth, int screenHeight) {
        return (Boolean) answer(call("init", assets, filesPath, cachePath, externalPath, packageName, appVersion, deviceModel, language, density, screenWidth, screenHeight), true);
    }

    @Implementation
    protected static void onActivate() {
        call("onActivate");
    }

    @Implementation
    protected static void onAdPrepared(int vType, String zone, boolean ready, long callback) {
        call("onAdPrepared", vType, zone, ready, callback);
    }

    @Implementation
    protected static void onAdReward(int vType, int ads_1_2_3, float delayTime, long callback) {
        call("onAdReward", vType, ads_1_2_3, delayTime, callback);
    }

    @Implementation
    protected static void onAnalyticsConversionData(int adType, String data, long callback) {
        call("onAnalyticsConversionData", adType, data, callback);
    }

    @Implementation
    protected static void onAnalyticsInviteLink(boolean success, String link, long callback) {
        call("onAnalyticsInviteLink", success, link, callback);
    }

    @Implementation
    protected static void onDeactivate() {
        call("onDeactivate");
    }

    @Implementation
    protected static void onMessageBoxClosed(long callback) {
        call("onMessageBoxClosed", callback);
    }

    @Implementation
    protected static void onEnjoylixBalanceChanged(int icoins, long callback) {
        call("onEnjoylixBalanceChanged", icoins, callback);
    }

    @Implementation
    protected static void onEnjoylixLoginResult(boolean success, long callback) {
        call("onEnjoylixLoginResult", success, callback);
    }

    @Implementation
    protected static void onGameCenterLoggedInStatusChanged(boolean isLoggedIn, boolean isSupported, long callback) {
        call("onGameCenterLoggedInStatusChanged", isLoggedIn, isSupported, callback);
    }

    @Implementation
    protected static void onGameCenterLoadGameFinished(byte[] bytes, String error, long callbackPtr) {
        call("onGameCenterLoadGameFinished", bytes, error, callbackPtr);
    }

    @Implementation
    protected static void onGameCenterLoadAchievementsComplete(boolean success, String[] achievementIds, String[] achievementTitles, String[] achievementDescriptions, double[] percentComplete, boolean[] completed, boolean[] isHidden, long callback) {
        call("onGameCenterLoadAchievementsComplete", success, achievementIds, achievementTitles, achievementDescriptions, percentComplete, completed, isHidden, callback);
    }

    @Implementation
    protected static void onGameCenterAchievementUpdated(boolean success, String achievementId,long callback) {
        call("onGameCenterAchievementUpdated", success, achievementId, callback);
    }

    @Implementation
    protected static void onGameCenterSaveGameFinished(boolean success, String error, long callback) {
        call("onGameCenterSaveGameFinished", success, error, callback);
    }

    @Implementation
    protected static void process() {
        call("process");
    }

    @Implementation
    protected static void onEnterBackground() {
        call("onEnterBackground");
    }

    @Implementation
    protected static void onResumeForeground() {
        call("onResumeForeground");
    }

    @Implementation
    protected static void shutdown() {
        call("shutdown");
    }

    @Implementation
    protected static void onSurfaceChanged(int w, int h) {
        call("onSurfaceChanged", w, h);
    }

    @Implementation
    protected static void onBackBtnPressed() {
        call("onBackBtnPressed");
    }

    @Implementation
    protected static void onInputEvent(float[] x, int countX, float[] y, int countY, int state) {
        call("onInputEvent", x, countX, y, countY, state);
    }

    @Implementation
    protected static void onGameCenterGetFriendsComplete(String list, long callback) {
        call("onGameCenterGetFriendsComplete", list, callback);
    }

    @Implementation
    protected static void onPurchaseFinish(String[] skuNames, int[] responseCodes, String[] purchaseData, byte[][] signature, String[] originalJson, long purchase_task, int count) {
        call("onPurchaseFinish", skuNames, responseCodes, purchaseData, signature, originalJson, purchase_task, count);
    }

    @Implementation
    protected static void onPurchaseConsumed(String token, boolean consumed, String error, long callback, int count) {
        call("onPurchaseConsumed", token, consumed, error, callback, count);
    }

    @Implementation
    protected static void onPurchaseRequestProductInfoFinish(String[] sku, String[] title, String[] price, boolean[] isDiscount, long callback) {
        call("onPurchaseRequestProductInfoFinish", sku, title, price, isDiscount, callback);
    }

    @Implementation
    protected static void onTextEntered(String text, long callback, boolean send) {
        call("onTextEntered", text, callback, send);
    }

    @Implementation
    protected static void onTapjoySpendCurrency(long balanceAfter, int succeeded) {
        call("onTapjoySpendCurrency", balanceAfter, succeeded);
    }

    @Implementation
    protected static void onTapjoyUpdateCurrency() {
        call("onTapjoyUpdateCurrency");
    }

    @Implementation
    protected static void onRenderTextComplete(Bitmap bmpText, int w, int h) {
        call("onRenderTextComplete", bmpText, w, h);
    }

    @Implementation
    protected static void onDownloadComplete(String path, long session, byte[] errorText, int errorTextLen) {
        call("onDownloadComplete", path, session, errorText, errorTextLen);
    }

    @Implementation
    protected static boolean onDownloadProgress(String path, long session, int sizeDownloaded, int totalSize) {
        return (Boolean) answer(call("onDownloadProgress", path, session, sizeDownloaded, totalSize), true);
    }

    @Implementation
    protected static boolean onDownloadStreaming(String path, long session, byte[] data, int dataLen) {
        return (Boolean) answer(call("onDownloadStreaming", path, session, data, dataLen), true);
    }

    @Implementation
    protected static void onRequestDataSizeComplete(String url, long session, int size) {
        call("onRequestDataSizeComplete", url, session, size);
    }

    @Implementation
    protected static void onSendComplete(byte[] data, int dataLen, long session) {
        call("onSendComplete", data, dataLen, session);
    }
}
