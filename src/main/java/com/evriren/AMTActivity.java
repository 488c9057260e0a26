/*
 * Hosts a native game engine on a GL game view and drives its startup as an ordered chain of steps
 * on a main-thread scheduler. The chain sets up the view, checks a backend, loads native
 * libraries, gathers device and storage info, and creates the analytics, login, purchase, ad and
 * social helpers. Steps that must wait move the chain on by calling scheduler.next(). A static
 * instance field holds the current activity; an activity created while another still holds it
 * first waits for that one to be torn down. Lifecycle callbacks go to each helper and, once
 * background mode is on, to the engine on the game thread, where timers can keep the engine
 * ticking for a while after a pause. Shutdown runs through requestShutdown, which lets the game
 * view schedule the engine's shutdown before destroyEngine releases the helpers and clears the
 * static instance.
 */
package com.evriren;

import ads.AdsManager;
import ads.AdsProvider;
import app.analytics.AnalyticsCenter;
import app.analytics.AnalyticsProvider;
import app.analytics.TrackerBackend;
import app.analytics.StatsProvider;
import config.ConfigProvider;
import deeplinks.DeepLinkHandler;
import app.engine.ApkExtractor;
import app.engine.GameView;
import app.engine.InputFocusView;
import app.engine.MainThreadScheduler;
import app.engine.SocialManager;
import facebook.FacebookProvider;
import facebook.ShareHandler;
import integration.IntegrationConfig;
import app.payment.config.LoginManager;
import nativelibs.NativeLoader;
import app.payment.BillingProvider;
import app.payment.PurchaseManager;
import services.ServiceConfig;
import services.ServiceConnector;
import social.SocialProvider;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Base activity for games.
 */
public abstract class AMTActivity extends ComponentActivity
        implements View.OnTouchListener, AdsManager.AdvertisingIdListener {
    /**
     * Static slot for the current activity, set by setInstance and cleared by destroyEngine. Most
     * static helpers read it, and onCreate sets restartPending instead of overwriting it when an
     * earlier activity still holds it.
     */
    public static AMTActivity instance;
    public GameView gameView;
    public AMTRoot root;
    public PurchaseManager purchaseManager;
    public ServiceConnector serviceConnector;
    public DeepLinkHandler deepLinkHandler;
    /**
     * Stays false until onInitialLoadingComplete. While it is false, the lifecycle callbacks and
     * onBackPressed send nothing to the engine.
     */
    public boolean backgroundEnabled = false;
    /**
     * bgUpdateTimer fires engine ticks during a background update, and bgUpdateCancelTimer ends
     * them after the requested duration. Both are null when no background update is running.
     */
    public Timer bgUpdateTimer = null;
    public Timer bgUpdateCancelTimer = null;
    public boolean started = false;
    /**
     * True between onResume and onPause; background ticks are skipped while it is true.
     */
    public boolean resumed = false;
    /**
     * shuttingDown makes requestShutdown run only once and makes isShuttingDown true.
     * shutdownScheduled marks that teardown was handed to the game view, and waitForDestroy in a
     * newer activity checks it.
     */
    public boolean shuttingDown = false;
    public boolean shutdownScheduled = false;
    public AppInfo appInfo = new AppInfo();
    public SocialManager socialManager = null;
    public ShareHandler shareHandler = null;
    public AdsManager adsManager = null;
    public LoginManager loginManager = null;
    /**
     * When set, onBackPressed runs only this action and skips the purchase and engine handling.
     */
    public Runnable backPressAction = null;
    public ProgressDialog waitDialog = null;
    public String advertisingId = null;
    public AnalyticsCenter analytics = null;
    public NativeLoader nativeLoader = null;
    /**
     * Runs the steps built by buildStartupSequence. The chain moves on when next() is called, and
     * cancel() stops it.
     */
    public MainThreadScheduler scheduler = new MainThreadScheduler();
    public boolean restartPending = false;
    /**
     * Names that loadLibrary has loaded successfully, so repeated calls load each library at most
     * once.
     */
    public ArrayList loadedLibraries = new ArrayList<>();
    /**
     * Registered while the activity is being constructed, because registerForActivityResult must
     * be called before the activity is started. Each result is passed to the deep link handler
     * through onPermissionResult.
     */
    public final ActivityResultLauncher<String> permissionRequester =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    /**
     * Shows a dialog that cannot be canceled and whose only button finishes the activity, so the
     * user cannot dismiss the error and keep using the app.
     */
    public static void showErrorDialog(AMTActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> finishFromDialog(activity, dialog, which));
        builder.show();
    }

    public static void finishFromDialog(AMTActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * Writes at info level only when logging is enabled and returns whether it wrote, so callers
     * can tell whether a line was logged.
     */
    public static boolean log(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.i(tag, message);
            return true;
        }
        return false;
    }

    public static boolean logDebug(String tag, String message) {
        return log(tag, message);
    }

    /**
     * In logging mode the message is also shown in an engine message box. The return value is that
     * of log, so it is true only when logging is enabled.
     */
    public static boolean showDebugMessage(String tag, String message) {
        if (isLoggingEnabled()) {
            AMTRoot.showMessageBox(tag, message, 0L);
        }
        return log(tag, message);
    }

    /**
     * Does nothing when no activity is running, during shutdown, or before initAnalytics has
     * created the analytics center.
     */
    public static void trackEvent(String event) {
        AMTActivity activity = getRunningInstance();
        if (activity != null && activity.getAnalytics() != null) {
            activity.getAnalytics().logEvent(event);
        }
    }

    public static boolean isGameRunning() {
        AMTActivity activity = instance;
        return activity != null && activity.isEngineAlive();
    }

    /**
     * When an activity is registered, the subclass's isDebugEnabled decides. When none is
     * registered, isGameRunning also sees a null instance and returns false, so nothing is logged
     * before the first activity registers.
     */
    public static boolean isLoggingEnabled() {
        AMTActivity activity = instance;
        if (activity != null) {
            return activity.isDebugEnabled();
        }
        return isGameRunning();
    }

    public static boolean canLog() {
        return isLoggingEnabled();
    }

    /**
     * Returns null while the activity is shutting down or finishing, so callers that go through it
     * skip their work during teardown.
     */
    public static AMTActivity getRunningInstance() {
        AMTActivity activity = instance;
        if (activity != null && !activity.isShuttingDown()) {
            return instance;
        }
        return null;
    }

    public abstract AdsProvider createAdsProvider();

    /**
     * Used in onCreate as the splash screen's keep-on-screen condition. The splash stays up until
     * setupGameView assigns gameView.
     */
    public final boolean gameViewNull() {
        return gameView == null;
    }

    public abstract boolean isDebugEnabled();

    /**
     * Finds the text view and string by resource name at runtime. If the view does not resolve,
     * nothing changes; if the string does not resolve, "Loading" is used. The progress is divided
     * by 100 with integer division, so a value of 4550 shows as "Loading 45%".
     */
    public final void updateLoadingText(int progress) {
        TextView view = findViewById(getResources().getIdentifier("loadingText", "id", getPackageName()));
        if (view != null) {
            int textId = getResources().getIdentifier("loading_text", "string", getPackageName());
            String text = textId != 0 ? getString(textId) : null;
            view.setText((text == null ? "Loading" : text) + " " + progress / 100 + "%");
        }
    }

    public RelativeLayout getMainLayout() {
        return findViewById(getResources().getIdentifier("mainLayout", "id", getPackageName()));
    }

    /**
     * Runs on the game thread when the activity pauses with background mode on. If the engine asks
     * to keep running for N seconds, ticks are scheduled for N*1000 ms every 50 ms. For example,
     * 20 seconds gives 20000 ms, or about 400 ticks. The engine is then told it was deactivated.
     */
    public final void onAppDeactivated() {
        int runInBgSeconds = AMTRoot.multiplayerNeedRunInBg();
        if (runInBgSeconds > 0) {
            scheduleBackgroundUpdate(runInBgSeconds * 1000, 50L);
        }
        AMTRoot.onDeactivate();
    }

    public DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }

    /**
     * Stops any background ticking first, so ticks left over from the pause do not run alongside
     * foreground frames, and then notifies the engine.
     */
    public final void onAppActivated() {
        cancelTimers();
        AMTRoot.onActivate();
    }

    public ConfigProvider getConfigProvider() {
        return null;
    }

    /**
     * Updates the on-screen step only while an activity is running and the game view exists, and
     * makes the step view visible on first use. It touches views, so setLaunchStep posts it to the
     * UI thread.
     */
    public final void showLaunchStep(String step) {
        AMTActivity activity = getRunningInstance();
        if (activity != null && !activity.isShuttingDown() && gameView != null) {
            TextView view = findViewById(getResources().getIdentifier("launchStep", "id", getPackageName()));
            if (view != null) {
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }
                view.setText(step);
            }
        }
    }

    public PurchaseManager getIapHelper() {
        return purchaseManager;
    }

    public abstract BillingProvider createIapProvider(BillingProvider.ProviderType type);

    public abstract SocialProvider createSocialProvider();

    /**
     * Passed to gameView.scheduleShutdown by requestShutdown. It shuts the engine down when a root
     * exists, then posts destroyEngine to the UI thread so the helpers are released there.
     */
    public final void shutdownGame(AMTActivity activity) {
        log("AMTActivity", "Game shutdown call");
        if (root != null) {
            AMTRoot.shutdown();
        }
        activity.runOnUiThread(this::destroyEngine);
    }

    public AMTRoot getAmtRoot() {
        return root;
    }

    /** With silent set, a failure is not reported and the method still returns true. */
    public boolean loadNativeLibs(boolean silent) {
        // Returns false without trying when supportsNativeLoad is false. The native loader is
        // created once and kept, but its load() runs on every call before the subclass's
        // loadLibraries. Only UnsatisfiedLinkError and IOException are caught. A non-silent
        // failure shows a fatal dialog and logs a fail_to_load_native_code event to Firebase
        // analytics.
        boolean supported = supportsNativeLoad();
        boolean loaded = false;
        if (!supported) {
            return false;
        }
        try {
            if (nativeLoader == null) {
                nativeLoader = createNativeLoader();
            }
            NativeLoader loader = nativeLoader;
            if (loader != null) {
                loader.load();
            }
            loadLibraries();
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            if (!silent) {
                showFatalError("Application is damaged, please reinstall!");
            }
        } catch (IOException e) {
            if (!silent) {
                showFatalError("Application could not write to file, check free space.");
            }
        }
        // Because of this, tryLoadNativeLibs cancels startup only when native loading is
        // unsupported. Its failures fall through to loadNativeLibsOrFail, which tries again and
        // reports.
        if (silent && !loaded) {
            return true;
        }
        if (!loaded) {
            AMTRoot.analyticsLogEvent(AnalyticsProvider.ProviderId.Firebase.ordinal(), "fail_to_load_native_code", "");
        }
        return loaded;
    }

    /**
     * Collects the launch views first and removes them afterwards, skipping ids that do not
     * resolve. It must run on the UI thread, which removeLoadingViewsOnUi ensures. The activity is
     * made the game view's touch listener only here, so onTouch passes touches to the game only
     * after the launch screen is gone.
     */
    public void hideLaunchViews() {
        String[] ids = {"background", "logo_amt", "logo_fmod", "loadingBar", "loadingText", "versionCode", "versionName",
                "launchStep"};
        ViewGroup layout = getMainLayout();
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(getResources().getIdentifier(ids[i], "id", getPackageName()));
            if (view != null) {
                views.add(view);
            }
        }
        for (View view : views) {
            layout.removeView(view);
        }
        gameView.setOnTouchListener(this);
    }

    public abstract void loadLibraries() throws IOException;

    public void removeLoadingViewsOnUi() {
        runOnUiThread(this::hideLaunchViews);
    }

    /**
     * First tries the normal system library path. If that fails, the file is extracted from the
     * installed APK at lib/<ABI>/lib<name>.so and loaded by full path. For example, the name
     * "game" becomes lib/arm64-v8a/libgame.so on an arm64-v8a device.
     */
    public void loadLibrary(String name) throws IOException {
        if (loadedLibraries.contains(name)) {
            return;
        }
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            // Extract the library from the APK and load it from app storage
            Context context = getApplicationContext();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String fileName = "lib" + name + ".so";
            String filesDir = context.getFilesDir().toString();
            try {
                String path = filesDir + File.separator + fileName;
                // Any existing copy is deleted first so the extracted file replaces it. If
                // extracting into internal files throws IOException, the same is tried in the
                // external cache directory. A failure there, or an UnsatisfiedLinkError from
                // System.load, reaches the caller.
                new File(path).delete();
                ApkExtractor.extract(applicationInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + fileName, filesDir);
                System.load(path);
            } catch (IOException e2) {
                String cacheDir = context.getExternalCacheDir().toString();
                String path = cacheDir + File.separator + fileName;
                new File(path).delete();
                ApkExtractor.extract(applicationInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + fileName, cacheDir);
                System.load(path);
            }
        }
        // Recorded only after a successful load, so a name that failed is tried again on the next
        // call.
        loadedLibraries.add(name);
    }

    public final void setInstance() {
        instance = this;
    }

    public abstract boolean hasAppPermissions();

    /**
     * Any exception from reportFullyDrawn is ignored, so a failure here cannot stop onCreate.
     */
    public void reportFullyDrawnSafe() {
        try {
            reportFullyDrawn();
        } catch (Exception e) {
        }
    }

    /**
     * Also true once finish() has been called, even before requestShutdown sets the flag.
     */
    public boolean isShuttingDown() {
        return shuttingDown || isFinishing();
    }

    public void fetchAndroidId() {
        try {
            appInfo.androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            log("AMTActivity", "Fail to obtain Android Device Id, exception is " + e.getLocalizedMessage());
        }
    }

    public boolean supportsNativeLoad() {
        return true;
    }

    /**
     * Runs as a background startup step and fills bundleId, the stored device id and the Android
     * id into appInfo. It skips everything once shutdown has started. Each fetch catches its own
     * failure and leaves its field at the previous value.
     */
    public void initDeviceInfo() {
        AMTActivity activity = getRunningInstance();
        if (activity != null) {
            activity.fetchBundleId();
            activity.fetchDeviceUdid();
            activity.fetchAndroidId();
        }
    }

    public void fetchBundleId() {
        try {
            appInfo.bundleId = getApplicationContext().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            log("AMTActivity", "Fail to obtain App Bundle ID, exception is " + e.toString());
        }
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public void fetchDeviceUdid() {
        try {
            SharedPreferences prefs = getPrefs(null);
            // The id is a random UUID made on the first run and stored in the default shared
            // preferences under this key, so later launches reuse it.
            String udid = prefs.getString("amt_device_udid_new", "");
            if (udid.isEmpty()) {
                udid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("amt_device_udid_new", udid);
                editor.apply();
                if (isGameRunning()) {
                    log("AMTActivity", "--- --- --- create Device Id: " + udid);
                }
            } else if (isGameRunning()) {
                log("AMTActivity", "--- --- --- load Device Id: " + udid);
            }
            appInfo.deviceId = udid;
        } catch (Exception e) {
            log("AMTActivity", "Fail to obtain Device Id, exception is " + e.getLocalizedMessage());
        }
    }

    public boolean isInitialized() {
        return true;
    }

    /**
     * Returns 0 when the package info cannot be read, and setupGameView then leaves the version
     * code label unset.
     */
    public int getVersionCode() {
        try {
            Context context = getApplicationContext();
            String packageName = getApplicationContext().getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            log("AMTActivity", "Fail to obtain Version Code, exception is " + e.toString());
            return 0;
        }
    }

    public abstract boolean isAdsEnabled();

    /**
     * Returns an empty string on failure, which setupGameView treats as having no version name.
     */
    public String getVersionName() {
        try {
            Context context = getApplicationContext();
            String packageName = getApplicationContext().getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            log("AMTActivity", "Fail to obtain Version Name, exception is " + e.toString());
            return "";
        }
    }

    public boolean isStarted() {
        return started;
    }

    public abstract void onBackendAvailable();

    public boolean isWaitDialogShowing() {
        return waitDialog != null;
    }

    public abstract void onBackendCheckFailed(int code, String message);

    /**
     * Retry button of the connection error dialog. It runs the backend check again, so the startup
     * chain stays on the check step until the check passes.
     */
    public final void onRetryClicked(DialogInterface dialog, int which) {
        checkBackend();
    }

    public void startAds() {
        adsManager.start(this);
    }

    /**
     * The dialog texts come from string resources found by name, with English fallbacks when a
     * resource is missing. The dialog cannot be canceled, so Retry is the only way forward. If
     * building or showing it throws, the failure is logged and startup moves on instead of
     * stopping.
     */
    public final void showConnectionError(int code) {
        try {
            String errorTitle;
            String errorMessage;
            String retryText;
            int resId;
            resId = getResources().getIdentifier("no_internet_title_text", "string", getPackageName());
            errorTitle = (resId == 0) ? "Network error" : getString(resId);

            resId = getResources().getIdentifier("no_internet_desc_text", "string", getPackageName());
            errorMessage = (resId == 0) ? "Unable to connect. Please check your internet connection and try again." : getString(resId);

            resId = getResources().getIdentifier("no_internet_retry_text", "string", getPackageName());
            retryText = (resId == 0) ? "Retry" : getString(resId);

            // The error code is added to the message.
            errorMessage += "\n(Error code: " + code + ")";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            builder.setPositiveButton(retryText, this::onRetryClicked);
            builder.show();
        } catch (Exception e) {
            log("AMTActivity", "Fail to validate connection: " + e.getLocalizedMessage());
            scheduler.next();
        }
    }

    public void startInit() {
        // Called once from onCreate. The list is fully built before the scheduler starts running
        // it.
        buildStartupSequence();
        scheduler.start(50L);
    }

    /**
     * A null or empty name selects the default file AMT_PREFS. The file is private to the app.
     */
    public SharedPreferences getPrefs(String prefsName) {
        if (prefsName == null || prefsName.isEmpty()) {
            prefsName = "AMT_PREFS";
        }
        return this.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Code 0 means the backend answered as expected, and startup continues. Any other code
     * notifies the subclass and shows the retry dialog on the UI thread without advancing, so the
     * later steps wait.
     */
    public final void onBackendChecked(int code, String message) {
        if (code == 0) {
            onBackendAvailable();
            scheduler.next();
        } else {
            onBackendCheckFailed(code, message);
            runOnUiThread(() -> showConnectionError(code));
        }
    }

    /**
     * Turns on background mode. From then on, lifecycle callbacks and back presses are passed to
     * the engine.
     */
    public void onInitialLoadingComplete() {
        backgroundEnabled = true;
    }

    public abstract HashMap getBackendParams();

    /**
     * Background attempt with errors suppressed. Startup is cancelled here only when the subclass
     * disables native loading.
     */
    public final void tryLoadNativeLibs() {
        if (!loadNativeLibs(true)) {
            scheduler.cancel();
        }
    }

    public void onInitialLoadingProgress(int progress) {
        runOnUiThread(() -> updateLoadingText(progress));
    }

    public void runPreInit(Runnable onDone) {
        onDone.run();
    }

    /**
     * Second attempt, this time reporting errors. loadLibrary skips libraries already loaded, so
     * this mainly surfaces a failure left by the silent attempt.
     */
    public final void loadNativeLibsOrFail() {
        if (!loadNativeLibs(false)) {
            scheduler.cancel();
        }
    }

    /**
     * Chooses where game data goes. storageDir defaults to internal files. It moves to the
     * external "storage" folder only when the app is installed on external storage, that storage
     * is mounted, the folder exists and the engine reports free space above zero.
     */
    public void initStorage() {
        if (getRunningInstance() == null) {
            return;
        }
        Context context = getApplicationContext();
        boolean installedExternally;
        try {
            // The install check uses bundleId, which initDeviceInfo fills earlier in the sequence.
            // An unknown package counts as installed internally.
            installedExternally = (context.getPackageManager().getApplicationInfo(getAppInfo().bundleId, 0).flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            installedExternally = false;
        }
        boolean useExternalStorage = installedExternally && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        try {
            // If a lookup fails, filesDir or cacheDir keeps its previous value, which is empty by
            // default.
            appInfo.filesDir = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
        }
        try {
            appInfo.cacheDir = context.getCacheDir().getAbsolutePath();
        } catch (Exception e) {
        }
        appInfo.storageDir = appInfo.filesDir;
        if (useExternalStorage) {
            File externalFilesDir = context.getExternalFilesDir("storage");
            if (externalFilesDir != null) {
                String absolutePath = externalFilesDir.getAbsolutePath();
                if (AMTRoot.getAvailableStorageSpace(absolutePath) > 0L) {
                    appInfo.storageDir = absolutePath;
                }
            }
        }
        AMTRoot.initFonts(getAssets());
    }

    /**
     * The subclass supplies "url" as a String and "response_codes" as an Integer array. With no
     * params, or with either key missing, the check is skipped and startup continues. Otherwise
     * BackendChecker reports through onBackendChecked, which decides whether to go on.
     */
    public void checkBackend() {
        HashMap params = getBackendParams();
        if (params == null) {
            scheduler.next();
            return;
        }
        if (params.containsKey("url") && params.containsKey("response_codes")) {
            BackendChecker.check(this, (String) params.get("url"), (Integer[]) params.get("response_codes"),
                    this::onBackendChecked);
            return;
        }
        log("AMTActivity", "Invalid check backend availablity params! Should be 'url' and 'response_codes'");
        scheduler.next();
    }

    public final void startCollectAppInfo() {
        setLaunchStep("Collect app info");
    }

    public boolean isGameReadyToRender() {
        if (!isShuttingDown()) {
            if (gameView != null) {
                return gameView.isReadyToRender();
            }
        }
        return false;
    }

    /** Keeps the engine ticking in background for the given time. */
    public void scheduleBackgroundUpdate(long duration, long period) {
        // Clears both timers first, so each call starts a fresh window instead of extending the
        // old one.
        cancelTimers();
        if (bgUpdateCancelTimer == null) {
            try {
                bgUpdateCancelTimer = new Timer();
                // After duration ms, this one-shot task calls cancelTimers, which stops both
                // timers and ends the background ticking.
                bgUpdateCancelTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AMTActivity.this.cancelTimers();
                    }
                }, duration);
            } catch (Exception e) {
                log("AMTActivity", "Exception while scheduling mBGUpdateCancelTimer: " + e.getLocalizedMessage());
            }
        }
        if (bgUpdateTimer == null) {
            try {
                bgUpdateTimer = new Timer();
                // Fires every period ms, starting after one period. Each tick is queued on the
                // game thread and calls AMTRoot.process only if ticking was not cancelled in the
                // meantime, the engine root exists and the activity has not resumed.
                bgUpdateTimer.schedule(new TimerTask() {
                    public final void processTick() {
                        if (bgUpdateTimer != null && root != null && !resumed) {
                            AMTRoot.process();
                        }
                    }

                    @Override
                    public void run() {
                        AMTActivity.this.runOnGameThread(() -> processTick());
                    }
                }, period, period);
            } catch (Exception e) {
                log("AMTActivity", "Exception while scheduling mBGUpdateTimer: " + e.getLocalizedMessage());
            }
        }
    }

    public final void startNotifications() {
        setLaunchStep("Init notifications");
    }

    /**
     * Cancels and clears both timers and does nothing when none is running. An exception is logged
     * and the field is still cleared.
     */
    public void cancelTimers() {
        Timer timer = bgUpdateTimer;
        if (timer != null) {
            try {
                timer.cancel();
                bgUpdateTimer.purge();
            } catch (Exception e) {
                log("AMTActivity", "Exception while cancelling mBGUpdateTimer: " + e.getLocalizedMessage());
            }
            bgUpdateTimer = null;
        }
        Timer cancelTimer = bgUpdateCancelTimer;
        if (cancelTimer != null) {
            try {
                cancelTimer.cancel();
                bgUpdateCancelTimer.purge();
            } catch (Exception e) {
                log("AMTActivity", "Exception while cancelling mBGUpdateCancelTimer: " + e.getLocalizedMessage());
            }
            bgUpdateCancelTimer = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Converts the touch's raw screen position into the focused view's parent coordinates by
        // subtracting the view's screen position and adding its left and top. For example, a view
        // whose left and screen x are both 100, touched at raw x 50, gives x = 50. That is left of
        // the view, so a release there ends editing. The event is always passed on afterwards.
        if (getCurrentFocus() instanceof InputFocusView focused) {
            int[] location = new int[2];
            focused.getLocationOnScreen(location);
            float x = event.getRawX() + focused.getLeft() - location[0];
            float y = event.getRawY() + focused.getTop() - location[1];
            // Touch released outside the focused input view
            if (event.getAction() == MotionEvent.ACTION_UP && (x < focused.getLeft() || x >= focused.getRight()
                    || y < focused.getTop() || y > focused.getBottom())) {
                focused.setEditing(false);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public abstract LoginManager createLoginManager();

    public final void initDeepLinks() {
        deepLinkHandler = new DeepLinkHandler();
    }

    public boolean runOnGameThread(Runnable runnable) {
        // Drops the runnable and returns false while the engine root is missing or the activity is
        // shutting down. Only startNative creates root.
        if (root != null && !isShuttingDown()) {
            return queueOnGameView(runnable);
        }
        return false;
    }

    public ConfigProvider createConfigProvider() {
        return null;
    }

    public final void initConfig() {
        // Advances right away, so this waiting step never holds up the chain.
        createConfigProvider();
        scheduler.next();
    }

    /**
     * Posts to the GL render thread through GLSurfaceView.queueEvent. Returns false before the
     * game view exists.
     */
    public final boolean queueOnGameView(Runnable runnable) {
        GLSurfaceView view = gameView;
        if (view == null) {
            return false;
        }
        view.queueEvent(runnable);
        return true;
    }

    @Override
    public void finish() {
        log("AMTActivity", "finish");
        super.finish();
    }

    @Override
    public void onAdvertisingIdReceived(String id) {
        // Ignored during shutdown. A null id is stored as an empty string before it is passed to
        // the social manager and to Firebase analytics. The game view is then told it may start.
        if (isShuttingDown()) {
            return;
        }
        advertisingId = id == null ? "" : id;
        log("AMTActivity", "AdvertisingID: " + advertisingId);
        if (socialManager != null) {
            socialManager.setAdvertisingId(advertisingId);
        }
        AMTRoot.analyticsSetCustomParam(AnalyticsProvider.ProviderId.Firebase.ordinal(), "advertising_id", advertisingId);
        if (gameView != null) {
            gameView.onReadyToStart();
        }
        setLaunchStep("Ready to start");
    }

    public boolean isGameReady() {
        if (!isShuttingDown()) {
            if (gameView != null) {
                return gameView.isReady();
            }
        }
        return false;
    }

    public final void onLoginFinished() {
        scheduler.next();
    }

    public void setLaunchStep(String step) {
        // Every step is logged and recorded in analytics when analytics exists. It is shown on
        // screen only in logging mode, posted to the UI thread because callers may run on other
        // threads.
        log("AMTActivity", "App launch step: " + step);
        if (analytics != null) {
            analytics.setLaunchStep(step);
        }
        if (isLoggingEnabled()) {
            runOnUiThread(() -> showLaunchStep(step));
        }
    }

    /** Builds the ordered list of startup steps. */
    public void buildStartupSequence() {
        // When an earlier activity still holds the static instance, the chain first waits for it
        // to be destroyed and then claims the slot.
        if (restartPending) {
            scheduler.addDelayedStep(this::waitForDestroy, 100L);
            scheduler.addStep(this::setInstance);
        }
        // The order matters. The game view exists before native libraries load, and initDeviceInfo
        // fills bundleId before initStorage reads it. Each step added with addWaitingStep calls
        // scheduler.next() itself or passes on a callback that does, such as onPreInitDone,
        // onServicesReady, onAnalyticsReady, onBackendChecked, onLoginFinished or
        // onPurchasesReady.
        scheduler.addStep(this::setInstance);
        scheduler.addWaitingStep(this::preInit, 1L, false);
        scheduler.addWaitingStep(this::initServiceConnector, 30L, false);
        scheduler.addStep(this::setupGameView);
        scheduler.addWaitingStep(this::initAnalytics, 0L, false);
        scheduler.addWaitingStep(this::checkBackend, 0L, false);
        scheduler.addStep(this::loadNativeLibsStep);
        scheduler.addBackgroundStep(this::tryLoadNativeLibs);
        scheduler.addStep(this::loadNativeLibsOrFail);
        scheduler.addStep(this::startCollectAppInfo);
        scheduler.addBackgroundStep(this::initDeviceInfo);
        scheduler.addStep(this::startNotifications);
        scheduler.addBackgroundStep(this::initDeepLinks);
        scheduler.addWaitingStep(this::initConfig, 60L, false);
        scheduler.addWaitingStep(this::startLogin, 60L, false);
        scheduler.addStep(this::initPurchasesStep);
        scheduler.addWaitingStep(this::initIapHelper, 30L, false);
        scheduler.addStep(this::initAdsStep);
        // The social manager is created while the list is built, not as a step, and it receives
        // the scheduler.
        socialManager = new SocialManager();
        socialManager.init(this, scheduler);
        scheduler.addStep(this::initFacebook);
        scheduler.addStep(this::initShareHandler);
        scheduler.addStep(this::initGooglePlay);
        scheduler.addStep(this::initAdsManager);
        scheduler.addStep(this::startNativeLoad);
        scheduler.addBackgroundStep(this::initStorage);
        scheduler.addStep(this::loadAdvertisingId);
        scheduler.addStep(this::startAds);
    }

    public final void startLogin() {
        // When the subclass supplies no login manager, the step advances at once. Otherwise
        // startup continues when the login manager reports back through onLoginFinished.
        loginManager = createLoginManager();
        if (loginManager != null) {
            setLaunchStep("Nimbus Login");
            loginManager.start(this::onLoginFinished);
        } else {
            scheduler.next();
        }
    }

    public void setBackPressAction(Runnable action) {
        backPressAction = action;
    }

    public void destroyEngine() {
        // Returns at once when the static instance is already cleared. Otherwise it releases the
        // game view and each helper and nulls each field. Clearing the static instance at the end
        // lets a newer activity's waitForDestroy stop waiting.
        if (instance == null) {
            return;
        }
        if (gameView != null) {
            gameView.destroy();
        }
        if (purchaseManager != null) {
            purchaseManager.destroy();
        }
        purchaseManager = null;
        if (socialManager != null) {
            socialManager.destroy();
        }
        socialManager = null;
        if (analytics != null) {
            analytics.destroy();
        }
        analytics = null;
        shareHandler = null;
        if (adsManager != null) {
            adsManager.destroy(this);
        }
        adsManager = null;
        if (loginManager != null) {
            loginManager.destroy(this);
        }
        loginManager = null;
        if (root != null) {
            root.onDestroy(this);
        }
        root = null;
        if (serviceConnector != null) {
            serviceConnector.destroy();
        }
        serviceConnector = null;
        if (nativeLoader != null) {
            nativeLoader.release();
        }
        nativeLoader = null;
        instance = null;
        if (shutdownScheduled) {
            shutdownScheduled = false;
        }
        log("AMTActivity", "Activity destroyed");
    }

    public void logLaunchStep(String step) {
        setLaunchStep(step);
    }

    public final void initPurchasesStep() {
        setLaunchStep("Init purchases");
    }

    public void setAllowScreenSleep(boolean allow) {
        // Keeps the screen on through the game view unless sleep is allowed. Has no effect before
        // the game view exists.
        if (gameView != null) {
            gameView.setKeepScreenOn(!allow);
        }
    }

    public void startNative() {
        setLaunchStep("Start native");
        if (isGameRunning()) {
            AppInfo info = getAppInfo();
            log("AMTActivity", "Device Id is " + info.deviceId);
            log("AMTActivity", "Android device Id is " + info.androidDeviceId);
        }
        // getRealSize gives the full display size. On Android 11 and later, each axis is raised to
        // the window bounds when those are larger. For example, a real size of 1080x2340 and
        // window bounds of 1080x2400 give 1080x2400.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(point);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
            Point windowSize = new Point();
            windowSize.x = windowMetrics.getBounds().width();
            windowSize.y = windowMetrics.getBounds().height();
            point.x = Math.max(point.x, windowSize.x);
            point.y = Math.max(point.y, windowSize.y);
        }
        // Root must exist before runOnGameThread accepts work. If engine init fails, startup is
        // cancelled and the activity finishes. advertisingId is still null here if it has not been
        // received yet.
        root = new AMTRoot(this);
        AssetManager assets = getAssets();
        AppInfo info = appInfo;
        if (!AMTRoot.init(assets, info.filesDir, info.cacheDir, info.storageDir, info.deviceId, advertisingId,
                info.androidDeviceId, "", metrics.density, point.x, point.y)) {
            scheduler.cancel();
            finish();
            return;
        }
        // deepLinkHandler must already exist, as initDeepLinks sets it.
        deepLinkHandler.handleLaunchIntent(getIntent());
        AMTRoot.onActivate();
    }

    public final void onPurchasesReady() {
        scheduler.next();
    }

    public void setWaitDialogVisible(boolean visible) {
        // Shows at most one indeterminate wait dialog. Showing it again, or hiding it when none is
        // visible, does nothing, and errors are logged rather than thrown.
        try {
            if (visible) {
                if (this.waitDialog == null) {
                    this.waitDialog = ProgressDialog.show(this, "", "Please wait...", true);
                }
            } else if (this.waitDialog != null) {
                this.waitDialog.dismiss();
                this.waitDialog = null;
            }
        } catch (Exception e) {
            log("AMTActivity", "Fail to setWaitDialogVisible: " + e);
        }
    }

    public final void initIapHelper() {
        purchaseManager = new PurchaseManager(this::onPurchasesReady);
    }

    public void setFullscreen() {
        // Draws content under the system bars. On Android 11 and later the bars are hidden and
        // come back for a moment on swipe. Older versions use window flags and immersive sticky UI
        // flags instead. onResume repeats this on Huawei devices.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            if (controller == null) {
                return;
            }
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    public SocialManager getSocialManager() {
        return socialManager;
    }

    public final void initAdsStep() {
        setLaunchStep("Init Ads");
    }

    public void showFatalError(String message) {
        runOnUiThread(() -> showErrorDialog(this, message));
    }

    public abstract IntegrationConfig createIntegrationConfig();

    public final void initFacebook() {
        setLaunchStep("Init FB");
    }

    public void setupGameView() {
        // Inflates main_view by name and inserts the game view at index 0, so the launch views are
        // drawn above it. Assigning gameView ends the splash. The version labels read "r" plus the
        // code, for example "r125", and "v" plus the name.
        setContentView(getResources().getIdentifier("main_view", "layout", getPackageName()));
        RelativeLayout layout = getMainLayout();
        GameView view = new GameView(this);
        layout.addView(view, 0, layout.getLayoutParams());
        gameView = view;
        int versionCode = getVersionCode();
        if (versionCode > 0) {
            TextView codeView = findViewById(getResources().getIdentifier("versionCode", "id", getPackageName()));
            if (codeView != null) {
                codeView.setText("r" + versionCode);
            }
        }
        String versionName = getVersionName();
        if (versionName != null && !versionName.isEmpty()) {
            TextView nameView = findViewById(getResources().getIdentifier("versionName", "id", getPackageName()));
            if (nameView != null) {
                nameView.setText("v" + versionName);
            }
        }
    }

    public AnalyticsCenter getAnalytics() {
        return analytics;
    }

    public final void initShareHandler() {
        shareHandler = new ShareHandler();
    }

    public void requestShutdown() {
        // Runs once per activity, from onPause when finishing or from onDestroy. It stops the
        // startup chain and background ticks, then hands teardown to the game view, which later
        // calls shutdownGame. Without a game view, the engine is destroyed at once.
        if (instance != null && !shuttingDown) {
            shuttingDown = true;
            scheduler.cancel();
            cancelTimers();
            if (gameView != null) {
                shutdownScheduled = true;
                log("AMTActivity", "Game shutdown scheduled");
                gameView.scheduleShutdown(() -> shutdownGame(this));
            } else {
                destroyEngine();
            }
        }
    }

    public abstract AnalyticsProvider[] createAnalyticsProviders();

    public final void initGooglePlay() {
        setLaunchStep("Init Google Play");
    }

    /** Waits until the previous instance is destroyed, forcing it after 10 seconds. */
    public void waitForDestroy() {
        // Runs as a startup step while an earlier activity still holds the static slot, polling
        // every 50 ms. After 10 s it throws if the old activity never began shutting down or never
        // scheduled its shutdown. Otherwise it shuts the engine down and destroys the old engine
        // itself. It also stops waiting if this activity starts shutting down.
        long startTime = SystemClock.uptimeMillis();
        while (instance != null) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                log("AMTActivity", "Thread sleep exception: " + e.getLocalizedMessage());
            }
            if (SystemClock.uptimeMillis() - startTime >= 10000L) {
                AMTActivity previous = instance;
                if (previous != null) {
                    if (!previous.isShuttingDown()) {
                        throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
                    }
                    if (!instance.shutdownScheduled) {
                        throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");
                    }
                    log("AMTActivity", "Wait for destroying previous activity is too long, force to destroy it...");
                    AMTRoot.shutdown();
                    instance.destroyEngine();
                    break;
                }
            }
            if (isShuttingDown()) {
                break;
            }
        }
        restartPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes every result to each helper that exists, in a fixed order.
        super.onActivityResult(requestCode, resultCode, intent);
        if (shareHandler != null) {
            shareHandler.onActivityResult(requestCode, resultCode, intent);
        }
        if (adsManager != null) {
            adsManager.onActivityResult(requestCode, resultCode, intent);
        }
        if (purchaseManager != null) {
            purchaseManager.onActivityResult(requestCode, resultCode, intent);
        }
        if (socialManager != null) {
            socialManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressAction != null) {
            backPressAction.run();
            return;
        }
        // A back press that the payment page takes does not reach the game; without background mode
        // it does nothing at all.
        if (isBackgroundEnabled()) {
            // Once background mode is on, the purchase flow may consume the press first; otherwise
            // the press goes to the engine on the game thread.
            PurchaseManager purchases = purchaseManager;
            if (purchases != null && purchases.onBackPressed()) {
                return;
            }
            runOnGameThread(AMTRoot::onBackBtnPressed);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AMTActivity", "Activity created");
        // StrictMode is enabled only in logging mode. At this point the check uses an earlier
        // activity's debug setting, or is false when there is none.
        if (isLoggingEnabled()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().build());
        }
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(this::gameViewNull);
        reportFullyDrawnSafe();
        super.onCreate(savedInstanceState);
        // The first activity claims the static slot at once. A later one leaves the earlier
        // activity in place and lets the startup chain wait for it.
        if (instance == null) {
            setInstance();
        } else {
            restartPending = true;
        }
        setFullscreen();
        startInit();
    }

    @Override
    public void onDestroy() {
        log("AMTActivity", "OnDestroy");
        if (analytics != null) {
            analytics.logEvent("onDestroy");
        }
        // Stops the startup chain and requests shutdown, which does nothing if onPause already
        // started it.
        scheduler.cancel();
        requestShutdown();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (purchaseManager != null) {
            purchaseManager.processIntent(intent);
        }
        if (deepLinkHandler != null) {
            deepLinkHandler.onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        log("AMTActivity", "OnPause");
        // Clearing resumed lets background ticks run. When the activity is finishing, shutdown
        // starts here; otherwise, with background mode on, the engine is deactivated on the game
        // thread.
        resumed = false;
        super.onPause();
        if (analytics != null) {
            analytics.onPause();
        }
        if (adsManager != null) {
            adsManager.onPause();
        }
        if (socialManager != null) {
            socialManager.onPause();
        }
        if (shareHandler != null) {
            shareHandler.onPause();
        }
        if (isFinishing()) {
            requestShutdown();
        } else if (isBackgroundEnabled()) {
            runOnGameThread(this::onAppDeactivated);
        }
    }

    @Override
    public void onResume() {
        log("AMTActivity", "OnResume");
        // Setting resumed stops background ticks. With background mode on, onAppActivated then
        // cancels the timers and reactivates the engine.
        resumed = true;
        super.onResume();
        if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
            setFullscreen();
        }
        if (analytics != null) {
            analytics.onResume();
        }
        if (purchaseManager != null) {
            purchaseManager.resumeBilling();
        }
        if (shareHandler != null) {
            shareHandler.onResume();
        }
        if (adsManager != null) {
            adsManager.onResume();
        }
        if (socialManager != null) {
            socialManager.onResume();
        }
        if (deepLinkHandler != null) {
            deepLinkHandler.onResume();
        }
        if (isBackgroundEnabled()) {
            runOnGameThread(this::onAppActivated);
        }
    }

    @Override
    public void onStart() {
        log("AMTActivity", "OnStart");
        // The service connector is notified before super.onStart. The engine hears of the return
        // to the foreground only in background mode, and the purchase manager is given this
        // activity again.
        started = true;
        if (serviceConnector != null) {
            serviceConnector.onStart();
        }
        super.onStart();
        if (isBackgroundEnabled()) {
            runOnGameThread(AMTRoot::onResumeForeground);
        }
        if (purchaseManager != null) {
            purchaseManager.setRoot(this);
        }
        if (socialManager != null) {
            socialManager.onStart();
        }
        if (shareHandler != null) {
            shareHandler.onStart();
        }
        if (adsManager != null) {
            adsManager.onStart();
        }
    }

    @Override
    public void onStop() {
        log("AMTActivity", "OnStop");
        // Billing and services are stopped before super.onStop. The engine is told it entered the
        // background only in background mode.
        started = false;
        if (purchaseManager != null) {
            purchaseManager.stopBilling();
        }
        if (serviceConnector != null) {
            serviceConnector.onStop();
        }
        if (isBackgroundEnabled()) {
            runOnGameThread(AMTRoot::onEnterBackground);
        }
        super.onStop();
        if (adsManager != null) {
            adsManager.onStop();
        }
        if (shareHandler != null) {
            shareHandler.onStop();
        }
        if (socialManager != null) {
            socialManager.onStop();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches are consumed only when the game view handles them, and none are handled during
        // shutdown.
        if (isShuttingDown()) {
            return false;
        }
        GameView game = gameView;
        return game != null && game.handleTouch(event);
    }

    public final AppInfo getAppInfo() {
        return appInfo;
    }

    public final void initAdsManager() {
        adsManager = new AdsManager();
    }

    public abstract String getGameName();

    public final void startNativeLoad() {
        setLaunchStep("Prepare for Game init");
    }

    public abstract StatsProvider createStatsProvider();

    public final void loadAdvertisingId() {
        setLaunchStep("Load advertising ID");
    }

    public abstract TrackerBackend createLogProvider();

    public final void onPreInitDone() {
        scheduler.next();
    }

    public abstract boolean isEngineAlive();

    public final void preInit() {
        // The default runPreInit runs the callback at once. A subclass that overrides it must call
        // onDone for startup to continue.
        runPreInit(this::onPreInitDone);
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public final void onServicesReady() {
        scheduler.next();
    }

    public abstract ServiceConfig createServiceConfig();

    public final void initServiceConnector() {
        serviceConnector = new ServiceConnector(this::onServicesReady);
    }

    public abstract NativeLoader createNativeLoader();

    public final void onAnalyticsReady() {
        scheduler.next();
    }

    public ShareHandler getShareHandler() {
        return shareHandler;
    }

    public final void initAnalytics() {
        analytics = new AnalyticsCenter();
        analytics.init(this::onAnalyticsReady);
    }

    public abstract FacebookProvider createFacebookProvider();

    public final void loadNativeLibsStep() {
        setLaunchStep("Load native libs");
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public final void onPermissionResult(Boolean granted) {
        // Receives the answer to a request made through permissionRequester. It is ignored before
        // initDeepLinks has created the handler.
        if (deepLinkHandler != null) {
            deepLinkHandler.onPermissionResult(granted);
        }
    }

    /**
     * Device and storage values filled during startup and passed to AMTRoot.init. An empty string
     * means the value was not filled yet or its lookup failed.
     */
    public static class AppInfo {
        public String bundleId = "";
        public String deviceId = "";
        public String androidDeviceId = "";
        public String filesDir = "";
        public String cacheDir = "";
        public String storageDir = "";
    }
}
