package app.analytics;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsCenter {

    public final String name = "AnalyticsCenter";

    /**
     * Starting empty keeps the length checks valid before refreshProviders has run.
     */
    public AnalyticsProvider[] providers = {};
    public TrackerBackend activeTracker = null;

    /**
     * 0 means no callback yet; conversions wait in pendingConversions until a nonzero one is
     * set.
     */
    public long conversionCallback = 0;
    public final HashMap<AnalyticsProvider.ConversionType, String> pendingConversions = new HashMap<>();

    /**
     * The activity's array replaces providers only when it is non-null; otherwise the previous
     * array is kept.
     */
    public final void refreshProviders() {
        // Ask the running activity for the analytics providers
        AMTActivity act = AMTActivity.getRunningInstance();

        AnalyticsProvider[] newProviders = act.createAnalyticsProviders();
        if (newProviders != null) {
            providers = newProviders;
        }

        if (providers.length > 0) {
            // Providers expose no members, so a non-empty list cannot be handled
            throw null;
        }
    }

    /** Shows the consent preferences; with no providers there are none to show. */
    public boolean showConsentPreferences() {
        return  false;
    }

    /** Reads the consent flag with the given index. */
    public boolean getConsentFlag(int index) {
        return false;
    }

    public AnalyticsProvider findProvider(final AnalyticsProvider.ProviderId id) {
        if (providers.length > 0) {
            // Providers expose no members, so a non-empty list cannot be searched
            throw null;
        }
        return null;
    }

    /**
     * done runs on success and after a caught exception. It does not run when there is no running
     * activity.
     */
    public void init(final Runnable done) {
        try {
            // Get running instance
            AMTActivity act = AMTActivity.getRunningInstance();
            if(act != null) {
                // The tracker may be null here, in which case logEvent and setUserProperty do
                // nothing.
                this.activeTracker = act.createLogProvider();
                if(null != this.activeTracker) {
                    this.activeTracker.start();
                }

                act.createStatsProvider();

                // Refresh the providers !
                refreshProviders();

                done.run();
            }
        } catch(Exception e) {
            AMTActivity.logDebug(this.name, "ERROR: " + e);
            done.run();
        }
    }

    public void setUserProperty(final String prop) {
        try {
            if(null != this.activeTracker) {
                this.activeTracker.setUserProperty(prop);
            }
        } catch(Exception e) {
            AMTActivity.logDebug(this.name, "ERROR: " + e);
        }
    }

    public void crashlyticsSetParams(final String params) {
        setUserProperty(params);
    }

    public void crashlyticsLogMessage(final String message) {
        logEvent(message);
    }

    public void logEvent(final String event) {
        try {
            if(null != this.activeTracker) {
                this.activeTracker.logEvent(event);
            }
        } catch(Exception e) {
            AMTActivity.logDebug(this.name, "ERROR: " + e);
        }
    }

    public void logEvent(int systemId, String event, String parametersJson) {
        AnalyticsProvider.ProviderId id = AnalyticsProvider.ProviderId.fromIndex(systemId);
        findProvider(id);
    }

    public void logPurchase(int systemId, String productName, String productId, double price, String currency, String orderId) {
        AnalyticsProvider.ProviderId id = AnalyticsProvider.ProviderId.fromIndex(systemId);
        findProvider(id);
    }

    public boolean generateInviteLink(String referrer, long callback) {
        if (callback == 0) return false;  // No link is made without a callback to receive it

        findProvider(AnalyticsProvider.ProviderId.MRGS);

        return false;
    }

    /** Handle Android lifecycle events. */
    public void onResume() {
    }

    public void onPause() {
        if (providers.length > 0) {
            throw null;
        }
    }

    public void destroy() {
        if (providers.length > 0) {
            throw null;
        }
    }

    public final void sendConversion(final AnalyticsProvider.ConversionType type, final String jsonData) {
        // The ordinal is sent, so the order of ConversionType constants is part of this call's
        // contract.
        AMTRoot.onAnalyticsConversionData(type.ordinal(), jsonData, this.conversionCallback);
    }

    public void setConversionDataCallback(long callback) {
        this.conversionCallback = callback;

        // A zero callback keeps the queued conversions in place.
        if (callback != 0) {

            // Pending queued conversions if there is any
            for (Map.Entry<AnalyticsProvider.ConversionType, String> pair : this.pendingConversions.entrySet()) {
                queueConversion(pair.getKey(), pair.getValue());
            }
            // The loop cannot re-queue entries, because conversionCallback is already nonzero. Clearing
            // afterwards therefore drops only data that has been sent.
            this.pendingConversions.clear();
        }
    }

    public void queueConversion(final AnalyticsProvider.ConversionType type, final String jsonData) {

        // Send the data now if a callback is set
        if (this.conversionCallback != 0) {
            AMTActivity act = AMTActivity.getRunningInstance();
            // With no running activity the conversion is dropped rather than queued.
            if (act != null)
                act.runOnGameThread(() -> sendConversion(type, jsonData));
        }
        else { // Save the latest data until a callback is set, then send it
            // Keyed by type, so at most one conversion per type waits, and a newer one overwrites
            // the older.
            this.pendingConversions.put(type, jsonData);
        }
    }

    public void setLaunchStep(final String stepName) {
        // Example: "Load Assets" becomes the property "launch_step_load_assets".
        String formattedStepName = stepName.toLowerCase().replace(' ', '_');
        setUserProperty("launch_step_" + formattedStepName);
    }

    public void setCustomParam(int systemId, String key, String value) {

        AnalyticsProvider.ProviderId id = AnalyticsProvider.ProviderId.fromIndex(systemId);
        findProvider(id);
    }

}
