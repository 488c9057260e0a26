/*
 * Fills in the factory and configuration hooks of AMTActivity with concrete objects: the
 * GameServicesStub, AdNetworkStub and FacebookStub providers, Enjoylix login with PurchaseManager2
 * billing, a tracker that only logs, and the values for the backend check. The base activity
 * decides when each hook is called; these methods only build objects, log, or read resources.
 * Several hooks return fixed answers: debug, permissions and ads are always reported as enabled.
 */
package com.evriren;

import ads.AdsProvider;
import app.analytics.AnalyticsProvider;
import app.analytics.StatsProvider;
import app.analytics.TrackerBackend;
import app.payment.BillingProvider;
import app.payment.PurchaseManager2;
import app.payment.config.LoginManager;
import facebook.FacebookProvider;
import integration.IntegrationConfig;
import nativelibs.NativeLoader;
import services.ServiceConfig;
import social.SocialProvider;

import java.io.IOException;
import java.util.HashMap;

/**
 * The game's launcher activity: creates the managers and providers the base activity asks for. Its
 * settings (backend check, sign-in and payment server, names) come from the app's resources.
 */
public class MainActivity extends AMTActivity {
    @Override
    public AdsProvider createAdsProvider() {
        return new ads.GameServicesStub();
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public BillingProvider createIapProvider(BillingProvider.ProviderType type) {
        // Only the DEFAULT provider type gets billing; every other type gets null.
        // PurchaseManager2 receives the inherited loginManager, so purchases use that sign-in.
        return type == BillingProvider.ProviderType.DEFAULT ? new PurchaseManager2(loginManager, getString(R.string.enjoylix_image_url)) : null;
    }

    @Override
    public SocialProvider createSocialProvider() {
        return new social.AdNetworkStub();
    }

    @Override
    public void loadLibraries() throws IOException {
        // Loads the library named "game" through the base class's loadLibrary.
        loadLibrary("game");
    }

    @Override
    public boolean hasAppPermissions() {
        return true;
    }

    @Override
    public boolean isAdsEnabled() {
        return true;
    }

    @Override
    public void onBackendAvailable() {
        log("MainActivity", "Backend available");
    }

    @Override
    public void onBackendCheckFailed(int code, String message) {
        log("MainActivity", "Backend check failed: " + code + " " + message);
    }

    /**
     * The map uses the keys "url" and "response_codes". The int array is boxed into Integer[], the
     * form BackendChecker.check takes; with int[], Arrays.asList would make a single-element list
     * and contains would never match.
     */
    @Override
    public HashMap getBackendParams() {
        HashMap params = new HashMap();
        params.put("url", getString(R.string.backend_url));
        int[] codes = getResources().getIntArray(R.array.backend_response_codes);
        Integer[] allowed = new Integer[codes.length];
        for (int i = 0; i < codes.length; i++) {
            allowed[i] = codes[i];
        }
        params.put("response_codes", allowed);
        return params;
    }

    @Override
    public LoginManager createLoginManager() {
        return new LoginManager(this);
    }

    @Override
    public IntegrationConfig createIntegrationConfig() {
        return new IntegrationConfig();
    }

    @Override
    public AnalyticsProvider[] createAnalyticsProviders() {
        // An empty array, so no analytics providers are created.
        return new AnalyticsProvider[0];
    }

    @Override
    public String getGameName() {
        return getString(R.string.app_name);
    }

    @Override
    public StatsProvider createStatsProvider() {
        return new StatsProvider();
    }

    @Override
    public TrackerBackend createLogProvider() {
        // Starts, events and user properties are only written to the log, under the tag
        // "Analytics".
        return new TrackerBackend() {
            @Override
            public void start() {
                log("Analytics", "Tracker started");
            }

            @Override
            public void logEvent(String event) {
                log("Analytics", "Event: " + event);
            }

            @Override
            public void setUserProperty(String property) {
                log("Analytics", "User property: " + property);
            }
        };
    }

    @Override
    public boolean isEngineAlive() {
        // The engine counts as alive while the inherited root field is set.
        return root != null;
    }

    @Override
    public ServiceConfig createServiceConfig() {
        return new ServiceConfig();
    }

    @Override
    public NativeLoader createNativeLoader() {
        return new NativeLoader();
    }

    @Override
    public FacebookProvider createFacebookProvider() {
        return new facebook.FacebookStub();
    }
}
