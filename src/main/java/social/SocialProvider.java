package social;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * An ad network with Tapjoy's offerwall currency, behind SocialManager; results reach the Listener
 * given to init, each with the engine's callback it answers.
 */
public interface SocialProvider {

    /**
     * Ad results carry the callback given with the request. onTapjoySpent carries none, so spends
     * cannot be told apart by callback.
     */
    interface Listener {
        void onAdPrepared(int adType, String zone, boolean ready, long callback);
        void onAdFinished(int adType, int ads_1_2_3, float delayTime, long callback);
        void onTapjoySpent(long balanceAfter, boolean succeeded);
    }

    void init(AMTActivity activity, Listener listener);
    void setAdvertisingId(String id);
    /** Connects Tapjoy with the engine's params. */
    void initAds(String tapjoyParams);
    void prepareAd(int adType, String zone, long callback, int flags);
    boolean hasAd(int adType, String zone, int flags);
    void showAd(int adType, String zone, long callback, int flags);
    void showBanner(int adType, String zone);
    void hideBanner(int adType, String zone);
    void adAction(int code, String data);
    boolean showTapjoy();
    void spendTapjoy(long amount);
    boolean isTapjoyReady();
    boolean isTapjoyReadyToSpend();

    /**
     * Lifecycle hooks and destroy do nothing by default, so a provider overrides only the ones it
     * needs.
     */
    default void onStart() {}
    default void onResume() {}
    default void onPause() {}
    default void onStop() {}
    default void onActivityResult(int requestCode, int resultCode, Intent data) {}
    default void destroy() {}
}
