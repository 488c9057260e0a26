package social;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.AMTActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ad network SDK and Tapjoy (neither can be had here). A prepared ad loads at once
 * and showing it reports a watched ad (1) and uses it up; the banner is a plain text view at the
 * bottom of the game's layout; Tapjoy connects with the engine's params and holds a currency
 * balance that spending draws on.
 */
public class AdNetworkStub implements SocialProvider {
    public AMTActivity activity;
    public Listener listener;
    public String advertisingId;
    public final Set<String> loaded = Collections.synchronizedSet(new HashSet<>());
    public TextView banner;
    public String tapjoyParams;
    public long balance = 0;

    @Override
    public void init(AMTActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setAdvertisingId(String id) {
        advertisingId = id;
    }

    @Override
    public void initAds(String tapjoyParams) {
        this.tapjoyParams = tapjoyParams;
    }

    @Override
    public void prepareAd(int adType, String zone, long callback, int flags) {
        loaded.add(adType + "/" + zone);
        listener.onAdPrepared(adType, zone, true, callback);
    }

    @Override
    public boolean hasAd(int adType, String zone, int flags) {
        return loaded.contains(adType + "/" + zone);
    }

    @Override
    public void showAd(int adType, String zone, long callback, int flags) {
        loaded.remove(adType + "/" + zone);
        // Reports a finished, watched ad at once with nothing shown; a real network plays the ad
        // first and may report it skipped.
        listener.onAdFinished(adType, 1, 0f, callback);
    }

    @Override
    public void showBanner(int adType, String zone) {
        if (banner == null) {
            banner = new TextView(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            activity.getMainLayout().addView(banner, params);
        }
        banner.setText("Ad banner " + zone);
    }

    @Override
    public void hideBanner(int adType, String zone) {
        if (banner != null) {
            activity.getMainLayout().removeView(banner);
            banner = null;
        }
    }

    @Override
    public void adAction(int code, String data) {
        AMTActivity.logDebug("AdNetworkStub", "Ad action " + code + ": " + data);
    }

    @Override
    public boolean showTapjoy() {
        return true;
    }

    @Override
    public void spendTapjoy(long amount) {
        boolean enough = amount <= balance;
        if (enough) {
            balance -= amount;
        }
        listener.onTapjoySpent(balance, enough);
    }

    @Override
    public boolean isTapjoyReady() {
        return tapjoyParams != null;
    }

    @Override
    public boolean isTapjoyReadyToSpend() {
        return tapjoyParams != null;
    }
}
