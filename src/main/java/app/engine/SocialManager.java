/*
 * Forwards the engine's ad, banner and Tapjoy requests to a SocialProvider and, as that provider's
 * Listener, relays its prepared, finished and spent events to AMTRoot on the game thread. The
 * provider is created in a step that init adds to the MainThreadScheduler, so requests made before
 * that step runs find no provider. When there is no provider or no ad, prepareAd and showAd reply
 * through the same listener methods the provider would use, so the engine gets its answer by the
 * same route either way.
 */
package app.engine;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import social.SocialProvider;

/**
 * Ads and Tapjoy for the engine through the activity's SocialProvider; results reach the engine on
 * the game thread. With no provider every request answers at once as not ready.
 */
public class SocialManager implements SocialProvider.Listener {
    /**
     * Null until createProvider gets one from the activity, and again after destroy.
     */
    public SocialProvider provider = null;

    public static String getDefaultTrackingUid() {
        return "";
    }

    public static void runOnGameThread(Runnable runnable) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            activity.runOnGameThread(runnable);
        }
    }

    /** Adds the startup step that creates the provider, only when the app has ads enabled. */
    public void init(AMTActivity activity, MainThreadScheduler scheduler) {
        scheduler.addStep(() -> createProvider(activity));
    }

    /**
     * Runs later as a scheduler step. With ads disabled no provider is created, so on first use
     * the field stays null and nothing is initialized.
     */
    public final void createProvider(AMTActivity activity) {
        if (activity.isAdsEnabled()) {
            provider = activity.createSocialProvider();
        }
        if (provider != null) {
            // This manager is passed as the listener, so the provider's events arrive in
            // onAdPrepared, onAdFinished and onTapjoySpent below.
            provider.init(activity, this);
        }
    }

    public void setAdvertisingId(String id) {
        if (provider != null) {
            provider.setAdvertisingId(id);
        }
    }

    public void initAds() {
        if (provider != null) {
            // The Tapjoy parameters are read from the engine at the moment of the call.
            provider.initAds(AMTRoot.getTapjoyParams());
        }
    }

    public void prepareAd(int adType, String zone, long callback, int flags) {
        if (provider == null) {
            // Answered as not ready through the listener method, so the engine's callback still
            // runs on the game thread.
            onAdPrepared(adType, zone, false, callback);
            return;
        }
        provider.prepareAd(adType, zone, callback, flags);
    }

    public boolean hasAd(int adType, String zone, int flags) {
        return provider != null && provider.hasAd(adType, zone, flags);
    }

    /** An ad that is not ready is answered with no reward (0) instead of being shown. */
    public void showAd(int adType, String zone, long callback, int flags) {
        if (!hasAd(adType, zone, flags)) {
            // The reward count and delay are both 0 here.
            onAdFinished(adType, 0, 0f, callback);
            return;
        }
        provider.showAd(adType, zone, callback, flags);
    }

    public void tryShowBanner(int adType, String zone) {
        if (provider != null) {
            provider.showBanner(adType, zone);
        }
    }

    public void hideBanner(int adType, String zone) {
        if (provider != null) {
            provider.hideBanner(adType, zone);
        }
    }

    public void adAction(int code, String data) {
        if (provider != null) {
            provider.adAction(code, data);
        }
    }

    public boolean showTapjoy() {
        // The readiness check runs first, so showTapjoy is never called on a null provider.
        return isTapjoyReady() && provider.showTapjoy();
    }

    /** Returns false when nothing can be spent yet; otherwise the result comes through onTapjoySpendCurrency. */
    public boolean spendTapjoy(long amount) {
        if (!isTapjoyReadyToSpend()) {
            return false;
        }
        provider.spendTapjoy(amount);
        return true;
    }

    public boolean isTapjoyReady() {
        return provider != null && provider.isTapjoyReady();
    }

    public boolean isTapjoyReadyToSpend() {
        return provider != null && provider.isTapjoyReadyToSpend();
    }

    @Override
    public void onAdPrepared(int adType, String zone, boolean ready, long callback) {
        runOnGameThread(() -> AMTRoot.onAdPrepared(adType, zone, ready, callback));
    }

    @Override
    public void onAdFinished(int adType, int ads_1_2_3, float delayTime, long callback) {
        // The values are passed on unchanged.
        runOnGameThread(() -> AMTRoot.onAdReward_tryToFixANR(adType, ads_1_2_3, delayTime, callback));
    }

    @Override
    public void onTapjoySpent(long balanceAfter, boolean succeeded) {
        // The engine takes the result as an int: true becomes 1, false becomes 0.
        runOnGameThread(() -> AMTRoot.onTapjoySpendCurrency(balanceAfter, succeeded ? 1 : 0));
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

    public void destroy() {
        if (provider != null) {
            provider.destroy();
        }
        // Afterwards every request behaves as with no provider: prepareAd and showAd answer at
        // once, and the rest do nothing or return false.
        provider = null;
    }
}
