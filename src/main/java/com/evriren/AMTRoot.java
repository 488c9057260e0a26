/*
 * Connects a native game engine to Android through static entry points that forward to the current
 * AMTActivity and its helper managers (ads, analytics, login, notifications, game services,
 * purchases, sharing), while the native methods declared here carry results back. A single static
 * activity reference, set by the constructor and cleared by onDestroy only for the matching
 * instance, is shared by every method. Most calls check that reference first and return false,
 * null or an empty string when it is unset. Calls that touch views or helper objects are posted
 * with runOnUiThread and recheck the reference when they run, and dialog results go back on the
 * game thread. initFonts fills a shared typeface table that text-field creation and renderText
 * need; renderText lays out wrapped text, shrinks the font until it fits, draws into a reused
 * bitmap and hands it to native code.
 */
package com.evriren;

import app.engine.DataSendTask;
import app.engine.DataSizeRequestTask;
import app.engine.GameServicesCallbacks;
import app.engine.InputFocusView;
import app.engine.PriceParser;
import app.engine.SocialManager;
import app.engine.TextFieldCreateTask;
import app.engine.UrlDataLoadTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AMTRoot
{
  /**
   * Static and shared by all methods: null before the first construction and after the owning
   * activity is destroyed, so each user must test it before dereferencing.
   */
  public static AMTActivity activity = null;
  /**
   * Writes the static field through the instance, so every construction replaces the shared
   * reference and later static calls target the most recently created activity.
   */
  public AMTRoot(AMTActivity activity)
  {
    this.activity = activity;
  }
  /**
   * Clears the shared state only when the activity being destroyed is the one currently
   * registered; a newer activity that already replaced it keeps its reference, fonts and bitmap.
   */
  public void onDestroy(AMTActivity activity)
  {
    if (AMTRoot.activity == activity)
    {
      AMTRoot.activity = null;
      // With fontTable null, createTextFieldImpl and renderText return early until initFonts runs
      // again.
      fontTable = null;
      // Recycling frees the pixel memory, and nulling it makes the next renderText allocate a
      // fresh bitmap instead of drawing into a recycled one.
      if (textBitmap != null)
        textBitmap.recycle();
      textBitmap = null;
    }
  }

  /**
   * The isFinishing check avoids calling finish a second time while the activity is already
   * closing.
   */
  public static void exitApp()
  {
    if (activity != null && !activity.isFinishing())
      activity.finish();
  }

  /**
   * Falls back to SocialManager's default id when no activity is registered, so a value is
   * produced even during startup or shutdown.
   */
  public static String getTrackingUID()
  {
    if (activity != null)
      return activity.getAppInfo().deviceId;
    return SocialManager.getDefaultTrackingUid();
  }

  /**
   * Posting pattern used by many methods below: the null test here avoids posting at all, and the
   * work runs later on the UI thread, so nothing is returned to the caller and the result, if any,
   * comes through the callback value.
   */
  public static void prepareAd(final int adType, final String zone, final long callback, final int flags)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Checked again because onDestroy may clear the static reference between posting and
        // running.
        if (activity != null)
          activity.getSocialManager().prepareAd(adType, zone, callback, flags);
      }
    });
  }

  public static void showAd(final int adType, final String zone, final long callback, final int flags)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getSocialManager().showAd(adType, zone, callback, flags);
      }
    });
  }

  /**
   * Runs synchronously on the calling thread rather than being posted, so it can return the
   * manager's answer directly.
   */
  public static boolean hasAd(final int adType, final String zone, final int flags)
  {
    if (activity == null)
      return false;
    return activity.getSocialManager().hasAd(adType, zone, flags);
  }

  public static void tryShowBanner(final int adType, final String zone)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getSocialManager().tryShowBanner(adType, zone);
      }
    });
  }

  public static void hideBanner(final int adType, final String zone)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getSocialManager().hideBanner(adType, zone);
      }
    });
  }

  /**
   * Unlike the ad calls above, these run on the calling thread and also guard against a missing
   * social manager, returning false in that case.
   */
  public static void initAds()
  {
    if (activity != null && activity.getSocialManager() != null)
      activity.getSocialManager().initAds();
  }

  public static boolean showTapjoy()
  {
    if (activity != null && activity.getSocialManager() != null)
      return activity.getSocialManager().showTapjoy();
    return false;
  }

  public static boolean spendTapjoy(long amount)
  {
    if (activity != null && activity.getSocialManager() != null)
      return activity.getSocialManager().spendTapjoy(amount);
    return false;
  }

  public static boolean isTapjoyReady()
  {
    if (activity != null && activity.getSocialManager() != null)
      return activity.getSocialManager().isTapjoyReady();
    return false;
  }

  public static boolean isTapjoyReadyToSpend()
  {
    if (activity != null && activity.getSocialManager() != null)
      return activity.getSocialManager().isTapjoyReadyToSpend();
    return false;
  }

  
  /**
   * Returns true as soon as init is forwarded; it says nothing about whether login setup
   * succeeded, which is reported later through the callback.
   */
  public static boolean enjoylixInit(String appName, long callback, long creationTimeLow)
  {
    if (activity != null && activity.getLoginManager() != null)
    {
      activity.getLoginManager().init(appName, callback, creationTimeLow);
      return true;
    }
    return false;
  }
  
  /**
   * Returns null when there is no activity or login manager, so callers must handle a null result.
   */
  public static String enjoylixDoAction(int action_code, String param)
  {
    if (activity != null && activity.getLoginManager() != null)
        return activity.getLoginManager().doAction(action_code, param);
    return null;
  }

  public static void	adAction(final int ad_code, final String data)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getSocialManager().adAction(ad_code, data);
      }
    });
  }

  /**
   * The analytics wrappers run on the calling thread and do nothing, or return false, when either
   * the activity or its analytics object is missing.
   */
  public static boolean	analyticsGenerateInviteLink(String referrer, long callback)
  {
    if (activity != null && activity.getAnalytics() != null)
      return activity.getAnalytics().generateInviteLink(referrer, callback);
    return false;
  }
  
  public static void	analyticsLogEvent(int level, String category, String data)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().logEvent(level, category, data);
  }
  
  public static void analyticsLogPurchase(int level, String productName, String productId, double price, String currency, String orderId)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().logPurchase(level, productName, productId, price, currency, orderId);
  }
  
  public static void	analyticsSetConversionDataCallback(long callback)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().setConversionDataCallback(callback);
  }
  
  public static void	analyticsSetCustomParam(int level, String key, String value)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().setCustomParam(level, key, value);
  }
  public static void	crashlyticsLogMessage(String data)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().crashlyticsLogMessage(data);
  }
  public static void crashlyticsSetParams(String data)
  {
    if (activity != null && activity.getAnalytics() != null)
      activity.getAnalytics().crashlyticsSetParams(data);
  }
  
  /**
   * Both consent queries default to false without analytics, so an unset state reads as no
   * consent.
   */
  public static boolean	consentShowPreferences()
  {
    if (activity != null && activity.getAnalytics() != null)
      return activity.getAnalytics().showConsentPreferences();
    return false;
  }
  public static boolean	consentGetFlag(int index)
  {
    if (activity != null && activity.getAnalytics() != null)
      return activity.getAnalytics().getConsentFlag(index);
    return false;
  }

  /**
   * Posted to the UI thread; the registration outcome comes back later through the native
   * onRegisterPushNotification with the same callback value.
   */
  public static void registerForPushNotification(final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getDeepLinkHandler().registerForPushNotification(callback);
      }
    });
  }

  public static void setNotificationsAvailabilityCallback(long callback)
  {
    if (activity != null)
      activity.getDeepLinkHandler().setNotificationsAvailabilityCallback(callback);
  }

  /**
   * Passes the application context rather than the activity, so the scheduling call does not hold
   * onto the activity itself.
   */
  public static boolean scheduleLocalNotification(String title, String content, int callback, int notBefore, boolean snoozePermission, boolean withSound, String deepLinkUri)
  {
    if (activity == null)
      return false;
    return activity.getDeepLinkHandler().scheduleLocalNotification(activity.getApplicationContext(), title, content, callback, notBefore, snoozePermission, withSound, deepLinkUri);
  }

  public static void cancelLocalNotification(int id)
  {
    if (activity != null)
      activity.getDeepLinkHandler().cancelLocalNotification(id);
  }

  public static void cancelAllLocalNotifications()
  {
    if (activity != null)
      activity.getDeepLinkHandler().cancelAllLocalNotifications();
  }

  /**
   * Game-service request queue functions implemented in native code; results are delivered through
   * onGSRequestFinished.
   */
  public static native void cancelGSRequest(long taskId);
  public static native long createGSQueue(int maxTimesToTryProcessQueue, boolean stopOnError, int maxTimesToTryEachRequest, int timeOut, boolean dumpQueueWhenStart);
  public static native long makeGSRequest(String endpoint, String body, long queueId);
  public static native void removeGSQueue(long queueId);
  public static native String getAdServiceParams(int service_code);
  public static native String getTapjoyParams();
  public static native int multiplayerNeedRunInBg();



  /**
   * Calls createTextFieldImpl directly on the calling thread, unlike createTextField, which posts
   * a task to the UI thread; the caller must already be on a thread that may add views.
   */
  public static  void forwardCreateTextField(int x, int y, int width, int height, String fontName, int fontSize,
                                              int color, String text, int maxBytes, long callback, int inputMode, boolean center, boolean secure, boolean multiline)
  {
    createTextFieldImpl(x, y, width, height, fontName, fontSize, color, text, maxBytes, callback, inputMode, center, secure, multiline);
  }


  /**
   * Both loading-context calls only report activity state: isGameReady and isGameReadyToRender
   * respectively, or false without an activity.
   */
  public static boolean createContextForLoading()
  {
    if (activity == null)
      return false;

    return activity.isGameReady();
  }
  public static boolean releaseContextForLoading()
  {
    if (activity == null)
      return false;

    return activity.isGameReadyToRender();
  }

  /**
   * Maps a numeric code from 0 to 10 to a device or locale string; any other code returns an empty
   * string, and so does code 9.
   */
  static public String getPlatformParam(long param)
  {
    String res = "";
    final long PP_DEVICE_NAME = 0;
    final long PP_OS_NAME = 1;
    final long PP_OS_VER = 2;
    final long PP_TZ_NAME = 3;
    final long PP_TZ_OFFSET = 4;
    final long PP_LANG_CODE = 5;
    final long PP_BUNDLE_ID = 6;
    final long PP_MANUFACTURER = 7;
    final long PP_MARKET_STR = 8;
    final long PP_CARRIER_STR = 9;
    final long PP_MOD_STR = 10;

    if (param == PP_DEVICE_NAME)
      res = Build.MODEL;
    else if (param == PP_OS_NAME)
      res = "androidOS";
    else if (param == PP_OS_VER)
      res = Build.VERSION.RELEASE;
    else if (param == PP_TZ_NAME)
      res = TimeZone.getDefault().getID();
    else if (param == PP_TZ_OFFSET)
    {
      // getRawOffset excludes daylight saving, and the hour conversion truncates toward zero:
      // 19800000 ms becomes 5 and gives "+5", while -12600000 ms becomes -3 and gives "-3". Zero
      // gives "+0".
      int offset = TimeZone.getDefault().getRawOffset();
      int refinedOffset = (int)TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
      res = String.format("%s%d", refinedOffset >= 0?"+":"", refinedOffset);
    }
    else if (param == PP_LANG_CODE)
    {
      // Language and country joined by an underscore, such as "en_US"; a locale with no country
      // gives "en_".
      res = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }
    else if (param == PP_BUNDLE_ID)
    {
      try
      {
        // Reads through AMTActivity.getRunningInstance rather than the static field, so any
        // failure there is caught and returned as a string beginning with "Error:".
        res = AMTActivity.getRunningInstance().getAppInfo().bundleId;
      }
      catch (Exception e)
      {
        AMTActivity.logDebug("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
        res = "Error:" + e.toString();
      }

    }
    else if (param == PP_MANUFACTURER)
    {
      res = Build.MANUFACTURER;
    }
    else if (param == PP_MARKET_STR)
    {
      // The market string is the default locale's country code alone.
      res = Locale.getDefault().getCountry();
    }
    else if (param == PP_CARRIER_STR)
    {
      // not provided, stays empty
    }
    else if (param == PP_MOD_STR)
    {
      // Builds "brand device"; the space is added only when the brand is non-empty and a device
      // name exists, so a missing brand gives just the device name.
      res = Build.BRAND;
      if (res == null)
        res = "";
      if (!res.isEmpty() && Build.DEVICE != null)
        res += " ";
      if (Build.DEVICE != null)
        res += Build.DEVICE;
    }

    // change '(' -> '[' and ')' -> ']'
    if (res != null)
    {
      // Every round bracket in the result is swapped for a square one, so "Model (A)" is returned
      // as "Model [A]".
      res = res.replace('(', '[');
      res = res.replace(')', ']');
    }
    return res;
  }

  /**
   * Returns a NetworkType ordinal: 0 with no activity, no active network or on any exception, 1
   * for Wi-Fi or WiMAX, 2 for mobile or mobile DUN, and 3 for other types. ntLAN is never produced
   * here.
   */
  static public int getNetType()
  {
    int result = NetworkType.ntNoNet.ordinal();
    if (activity != null)
    {
      try
      {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as connected, so a link that is coming up is
        // reported as having a net.
        if (info == null || !info.isConnectedOrConnecting())
        {
          result = NetworkType.ntNoNet.ordinal();
        }
        else
        {
          int netType = info.getType();
          if (netType == ConnectivityManager.TYPE_WIFI|| netType == ConnectivityManager.TYPE_WIMAX)
          {
            result = NetworkType.ntWiFi.ordinal();
          }
          else if (netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_MOBILE_DUN)
          {
            result = NetworkType.nt3G.ordinal();
          }
          else
            result = NetworkType.ntUnknown.ordinal();
        }
      }
      catch (Exception e)
      {
        AMTActivity.logDebug("AMTRoot", "Exception occured while retreiving network type: " + e.getLocalizedMessage());
      }
    }
    return result;
  }

  /**
   * Returns true only when the clip was set; without an activity or on an exception it returns
   * false.
   */
  static public boolean copyTextToClipboard(String text)
  {
    try
    {
      if (activity != null)
      {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The clip carries an empty label and only the plain text.
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        return true;
      }
    }
    catch (Exception e)
    {
      AMTActivity.logDebug("AMTRoot", "Fail to copy text to clipboard: " + e.getLocalizedMessage());
    }
    return false;
  }

  /**
   * Produces a fresh random UUID in its 36-character hyphenated form on every call; an empty
   * string is returned only if generation throws.
   */
  static public String getUUID()
  {
    String uuid = "";
    try
    {
      uuid = UUID.randomUUID().toString();
    }
    catch (Exception e)
    {
      AMTActivity.logDebug("AMTRoot", "Exception occured while getting UUID string: " +  e.toString());
    }
    return uuid;
  }

  /**
   * The gameCenter* methods go through getAdsManager and return an empty string or false when the
   * activity or that manager is missing.
   */
  static public String gameCenterGetPlayerId()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().getPlayerId();
    return "";
  }

  static public String gameCenterGetPlayerName()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().getPlayerName();
    return "";
  }

  static public String gameCenterGetPlayerEmail()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().getPlayerEmail();
    return "";
  }

  static public boolean gameCenterLoadAchievements(long loadAchievementsTask)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().loadAchievements(loadAchievementsTask);
    return false;
  }

  static public boolean gameCenterUpdateAchievementProgress(String achievementId, double percentComplete, long callback)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().updateAchievementProgress(achievementId, percentComplete, callback);
    return false;
  }

  static public boolean gameCenterSubmitScoreToLeaderboard(long score, String leaderboardId)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().submitScoreToLeaderboard(score, leaderboardId);
    return false;
  }

  /**
   * Returns the first line of cpu0's cpuinfo_max_freq sysfs file, or an empty string if the file
   * cannot be read.
   */
  static public String getCpuFrequency()
  {
    String freq = "";

    try
    {
      RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
      freq = reader.readLine();
      reader.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return freq;
  }

  static public boolean gameCenterShowLeaderboardsUI(String leaderBoard)
  {
    if (activity != null && activity.getAdsManager() != null)
    {
      return activity.getAdsManager().showLeaderboardsUI(leaderBoard);
    }
    return false;
  }

  static public boolean gameCenterShowSettingsUI()
  {
    if (activity != null && activity.getAdsManager() != null)
    {
      return activity.getAdsManager().showSettingsUI();
    }
    return false;
  }


  static public boolean gameCenterShowAchievementsUI()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().showAchievementsUI();
    return false;
  }

  /**
   * Posted to the UI thread, with both the activity and the manager rechecked there, because
   * either can disappear before the task runs.
   */
  static public void gameCenterSetStatusChecker(final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null && activity.getAdsManager() != null)
          activity.getAdsManager().setStatusChecker(callback);
      }
    });
  }

  static public void gameCenterLogout()
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null && activity.getAdsManager() != null)
          activity.getAdsManager().logout();
      }
    });
  }

  static public boolean gameCenterShowReviewUI()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().showReviewUI();
    return false;
  }

  static public boolean gameCenterLoadGame(String name, long callback)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().loadGame(name, callback);
    return false;
  }

  static public boolean gameCenterGetFriends(long callback)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().getFriends(callback);
    return false;
  }

  /**
   * The save data array is handed over as is; success or failure is reported through the native
   * onGameCenterSaveGameFinished callback.
   */
  static public boolean gameCenterSaveGame(byte[] data, String name, long callback)
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().saveGame(data, name, callback);
    return false;
  }

  static public boolean gameCenterIsLoggedIn()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().isLoggedIn();
    return false;
  }

  static public boolean gameCenterIsSupported()
  {
    if (activity != null && activity.getAdsManager() != null)
      return activity.getAdsManager().isSupported();
    return false;
  }

  static public void gameCenterLogin()
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null && activity.getAdsManager() != null)
          activity.getAdsManager().login();
      }
    });
  }

  static public void gameCenterSilentLogin()
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null && activity.getAdsManager() != null)
          activity.getAdsManager().silentLogin();
      }
    });
  }



  /**
   * The shared text doubles as the chooser's title. True means only that the chooser was started.
   */
  static public boolean openShareDialog(String str)
  {
    boolean ret = false;
    try
    {
      if (activity != null)
      {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, str);
        activity.startActivity(Intent.createChooser(sendIntent, str));
        ret = true;
      }
    }
    catch (Exception e)
    {
      AMTActivity.logDebug("AMTRoot", "Fail to open share dialog: " + e.getLocalizedMessage());
    }
    return ret;
  }


  /**
   * Builds and shows the dialog on the UI thread; the native onMessageBoxClosed is always called
   * on the game thread, never on the UI thread.
   */
  static public void showMessageBox(String title, String msg, final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // isShuttingDown prevents a dialog from opening while the activity is closing.
        if (activity != null && !activity.isShuttingDown())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(title);
          builder.setMessage(msg);
          // Not cancelable, so the dialog can only be closed with OK, which keeps the native
          // callback from being skipped.
          builder.setCancelable(false);
          // A callback of 0 means the caller wants no notification, so OK just dismisses.
          if (callback == 0)
            builder.setPositiveButton("OK", null);
          else
          {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int id)
              {
                if (activity == null)
                  return;
                // The native callback is posted to the game thread instead of being called from
                // the click handler on the UI thread.
                activity.runOnGameThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    onMessageBoxClosed(callback);
                  }
                });
              }
            });
          }
          // when message boxes are suppressed the callback is reported right away
          if (activity.getAdsManager() != null && activity.getAdsManager().isMessageBoxSuppressed() && callback != 0)
          {
            activity.runOnGameThread(new Runnable()
            {
              @Override
              public void run()
              {
                onMessageBoxClosed(callback);
              }
            });
          }
          else
            builder.show();
        }
      }
    });
  }

  /**
   * Must run on the UI thread: it adds a view to the main layout and creates Handlers bound to the
   * current thread's looper. It does nothing when fonts were never loaded.
   */
  public static void createTextFieldImpl(final int x, final int y, final int width, final int height, String fontName, final int fontSize, final int color, final String text, final int maxBytes, final long callbackPtr, final int inputMode, final boolean center, final boolean secure, final boolean multiline)
  {
    if (activity == null)
      return;

    if (fontTable == null)
      return;

    // An unknown font name yields a null typeface, which is passed on to InputFocusView as is.
    final Typeface typeFace = fontTable.get(fontName);
    final InputFocusView input = new InputFocusView(activity, typeFace, fontSize, maxBytes, text, color, callbackPtr, inputMode, center, secure, multiline);
    ViewGroup vg = activity.getMainLayout();
    // Unless multiline is set, the height wraps the content and the layout listener below
    // centres the field inside the requested height.
    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, multiline?height:ViewGroup.LayoutParams.WRAP_CONTENT);

    params.leftMargin = x;
    params.topMargin = y;
    // The left and top margins place the field at the requested x and y inside the main layout.
    vg.addView(input, params);

    final ViewTreeObserver observer = input.getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout()
      {
        // center the field vertically within the requested height
        int inputHeight = input.getHeight();
        // Example: with y = 100, a requested height of 80 and a measured field of 50, topMargin
        // becomes 100 + 15 = 115. A field taller than the requested height moves up instead.
        params.topMargin += (height - inputHeight) / 2;
        input.setLayoutParams(params);
        // Removing the listener after its first call keeps later layout passes from adding the
        // offset again.
        observer.removeGlobalOnLayoutListener(this);
      }
    });


    // The 200 ms delay gives the newly added view time to lay out before the synthetic tap is
    // sent.
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // simulate a tap so the field takes focus
          MotionEvent eventDown = MotionEvent.obtain(
                  SystemClock.uptimeMillis(),
                  SystemClock.uptimeMillis(),
                  MotionEvent.ACTION_DOWN,
                  0, 0, 0);
          // A down and then an up event at the field's origin act as a tap, so the field takes
          // focus much as if the user had touched it.
          input.dispatchTouchEvent(eventDown);
          MotionEvent eventUp = MotionEvent.obtain(
                  SystemClock.uptimeMillis(),
                  SystemClock.uptimeMillis(),
                  MotionEvent.ACTION_UP,
                  0, 0, 0);
          input.dispatchTouchEvent(eventUp);
          // Selecting all text lets the first keystroke replace the initial text.
          input.selectAll();
          // Raised to the top again 500 ms later so views added during that time do not cover it.
          new Handler().postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              input.bringToFront();
            }
          }, 500);
        }
        catch (Exception e)
        {
          AMTActivity.logDebug("AMTRoot", "Exception was occurred in dispatchTouchEvent: " + e.getLocalizedMessage());
        }
      }
    }, 200);
  }



  /**
   * Returns true once the removal is posted; the removal itself happens later on the UI thread.
   */
  static public boolean removeTextFieldForced()
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        InputFocusView.removeForced();
      }
    });
    return true;
  }

  /**
   * Posts a TextFieldCreateTask with the same values; msgMode is accepted but not passed on. True
   * means only that the task was posted.
   */
  static public boolean createTextField(final int x, final int y, final int width, final int height, String fontName, final int fontSize, final int color, final String text, final int maxBytes, final long callbackPtr, final int inputMode, final boolean center, final boolean msgMode, final boolean secure, final boolean multiline)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new TextFieldCreateTask(x, y, width, height, fontName, fontSize, color, text, maxBytes, callbackPtr, inputMode, center, secure, multiline));
    return true;
  }

  /**
   * Returns the names of directory entries directly under an asset path: each child is test-opened
   * as a file, and any child that fails to open is counted as a directory. Returns null without an
   * activity or if listing fails, and an empty array when there are no directories.
   */
  public static String[] obtainAssetDirs(String name)
  {
    if (activity == null)
      return null;
    try
    {
      ArrayList<String> res = new ArrayList<String>();


      AssetManager assets = activity.getAssets();
      // entries that cannot be opened as files are directories
      for (String f : assets.list(name))
        try
        {
          // Opening and closing at once only tests that the entry can be opened; its content is
          // never read.
          assets.open(name + "/" + f, AssetManager.ACCESS_UNKNOWN).close();
        }
        catch (Exception e)
        {
          res.add(f);
        }

      return res.toArray(new String[0]);
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * Total device memory in kilobytes; returns 0 without an activity, since the /proc fallback runs
   * only when the first method throws.
   */
  static public long getTotalRAMkB()
  {
    long ram = 0;
    try
    {
      if (activity != null)
      {
        ActivityManager actManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem is in bytes, so dividing by 1024 gives kB: 4294967296 bytes gives 4194304.
        ram = memInfo.totalMem / (1024);
      }
    }
    catch (Exception io)
    {
      AMTActivity.logDebug("AMTRoot", "Fail to get RAM, exception: " + io.getLocalizedMessage());
      try
      {
        RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
        String load = reader.readLine();
        AMTActivity.logDebug("AMTRoot", "memory: " + load);
        // For a first line like "MemTotal:     3882180 kB", the text before " kB" is split on
        // spaces and the last token, 3882180, is taken as the kB value.
        String[] dummis = load.split(" kB")[0].split(" ");
        ram = Integer.parseInt(dummis[dummis.length-1]);
        reader.close();
      }
      catch (IOException ex)
      {
        AMTActivity.logDebug("AMTRoot", "Fail to get RAM with old method: " + ex.getLocalizedMessage());
      }
    }
    return ram;
  }

  /**
   * Returns free bytes usable by the app at the path, or -1 when StatFs fails. The lint
   * suppression covers the long-returning StatFs methods, which need a newer API level.
   */
  @SuppressLint("NewApi")
  static public long getAvailableStorageSpace(String path)
  {
    long availableBytes = -1;
    try
    {
      StatFs stat = new StatFs(path);
      // Available block count times block size: 1000 blocks of 4096 bytes give 4096000 bytes.
      availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      AMTActivity.logDebug("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
    }
    return availableBytes;
  }

  static public String getLanguage()
  {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Holds the uptime in milliseconds at which the current onAdReward call started, and 0 while
   * none is running.
   */
  public static long adRewardStartTime = 0;
  /**
   * Sets the start time just before the native onAdReward call and resets it to 0 right after, so
   * a nonzero value is only seen while the native call is in progress.
   */
  public static void	onAdReward_tryToFixANR(int adType, int ads_1_2_3, float delayTime, long callback)
  {
    AMTActivity.trackEvent("onAdReward");
    adRewardStartTime = SystemClock.uptimeMillis();
    onAdReward(adType, ads_1_2_3, delayTime, callback);
    adRewardStartTime = 0;
    AMTActivity.trackEvent("onAdReward ended");
  }

  /**
   * Maps font names without extensions to typefaces loaded from the assets' fonts folder; stays
   * null until initFonts succeeds in listing that folder.
   */
  public static Hashtable<String, Typeface> fontTable = null;
  public static void hideSplashScreen()
  {
    if (activity != null)
      activity.removeLoadingViewsOnUi();
  }
  /**
   * Loads every file under the "fonts" asset folder into a new table; if listing fails, fontTable
   * keeps its previous value.
   */
  public static void initFonts(AssetManager assets)
  {
    try
    {
      String[] ftList = assets.list("fonts");
      fontTable = new Hashtable<>(ftList.length);
      for (String elem : ftList)
      {
        Typeface ft = Typeface.createFromAsset(assets, "fonts/" + elem);
        // The key drops the final extension: "fonts/Title.ttf" is stored as "Title". A name with
        // no dot makes substring throw; the catch then ends the loop, leaving only the fonts
        // loaded before it.
        String fontName = elem.substring(0, elem.lastIndexOf('.'));
        fontTable.put(fontName, ft);
      }
    }
    catch (Exception ex)
    {
      AMTActivity.logDebug("AMTRoot", "initFonts failed: " + ex.getMessage());
    }
  }

  /**
   * The load, size-request and send tasks are created and started on the UI thread; their results
   * reach native code through the download and send callbacks declared below, matched by the
   * session value.
   */
  public static void loadDataFromURLAsync(final String url, final long session, final long id, final long offset, final String mac)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new UrlDataLoadTask(url, session, id, offset, mac).execute();
      }
    });
  }
  public static void requestDataSizeFromURLAsync(final String url, final long sessionId)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new DataSizeRequestTask(url, sessionId).execute();
      }
    });
  }
  public static void sendDataAsync(final String url, final byte[] data, final long sessionId)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new DataSendTask(url, data, sessionId).execute();
      }
    });
  }

  /**
   * Passes the flag straight to setAllowScreenSleep on the UI thread.
   */
  public static void deviceBGModeEnable(final boolean value)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.setAllowScreenSleep(value);
      }
    });

  }
  public static String nutakuGetPlayerId()
  {
    if (activity != null)
      activity.createIntegrationConfig();
    return null;
  }

  /**
   * Login, logout and share go through the activity's share handler on the UI thread; results come
   * back through the native onFacebookResult with the same callback.
   */
  public static void facebookLogin(final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getShareHandler().login(callback);
      }
    });
  }
  public static void facebookLogout(final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getShareHandler().logout(callback);
      }
    });
  }

  public static void facebookShare(final String message, final String imageUrl, final long callback)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getShareHandler().share(message, imageUrl, callback);
      }
    });
  }



  public static native void onFacebookResult(boolean success, long callback, byte[] errorBytes, int errorBytesSize);

  /**
   * One bitmap reused by every renderText call and replaced only when the needed size changes;
   * recycled by onDestroy.
   */
  public static Bitmap textBitmap = null;
  /**
   * Holds at most 128 lines; renderText gives up with an error once a layout needs more.
   */
  public static final int[] lineInfo = new int[128 * 3];//line info is [ start; end, width (negative when truncated) ] (calculated auto-wrapping)
  /**
   * A single paint reused by every renderText call, so the size, typeface and underline from one
   * call carry into the next unless that call sets them again.
   */
  public static final TextPaint textPaint = new TextPaint();
  public static final Charset utf8Charset = StandardCharsets.UTF_8;
  /**
   * Used when renderText receives text flagged isUNC, which is decoded as little-endian UTF-32
   * instead of UTF-8.
   */
  public static final Charset utf32LeCharset = Charset.forName("UTF-32LE");

  /**
   * Only the ordinal values are passed out of getNetType, so reordering entries changes the
   * numbers the caller sees; numNetTypes has ordinal 5, the count of the entries before it.
   */
  public enum NetworkType {
    ntNoNet,
    ntWiFi,
    nt3G,
    ntUnknown,
    ntLAN,
    numNetTypes
  }

  /**
   * Native callbacks that deliver notification, lifecycle, ad, analytics, game-service, purchase,
   * text and download results into the engine; the long callback values are the ones received by
   * the requesting methods above.
   */
  public static native void onReceivePushNotification(String payload);
  public static native void onRegisterPushNotification(boolean registered, String token, long pushNotificationTask);
  public static native void onReceiveLocalNotification(int notificationID);
  public static native void	onNotificationAvailabilityChanged(boolean isAvailable, long callback);

  public static native boolean init(AssetManager assets, String filesPath, String cachePath, String externalPath, String packageName, String appVersion, String deviceModel, String language, float density, int screenWidth, int screenHeight);
  public static native void onActivate();
  public static native void onAdPrepared(int vType, String zone, boolean ready, long callback);
  public static native void onAdReward(int vType, int ads_1_2_3, float delayTime, long callback);
  public static native void	onAnalyticsConversionData(int adType, String data, long callback);
  public static native void	onAnalyticsInviteLink(boolean success, String link, long callback);
  public static native void	onDeactivate();
  public static native void	onMessageBoxClosed(long callback);
  public static native void	onEnjoylixBalanceChanged(int icoins, long callback);
  public static native void	onEnjoylixLoginResult(boolean success, long callback);
  public static native void	onGameCenterLoggedInStatusChanged(boolean isLoggedIn, boolean isSupported, long callback);
  public static native void	onGameCenterLoadGameFinished(byte[] bytes, String error, long callbackPtr);
  public static native void	onGameCenterLoadAchievementsComplete(boolean success, String[] achievementIds, String[] achievementTitles,
                                                                String[] achievementDescriptions, double[] percentComplete,
                                                                boolean[] completed, boolean[] isHidden, long callback);
  public static native void	onGameCenterAchievementUpdated(boolean success, String achievementId,long callback);
  public static native void	onGameCenterSaveGameFinished(boolean success, String error, long callback);

  public static native void	process();
  public static native void	onEnterBackground();
  public static native void	onResumeForeground();
  public static native void	shutdown();
  public static native void	onSurfaceChanged(int w, int h);
  public static native void	onBackBtnPressed();
  public static void nativeCrashed() {}
  public static native void onInputEvent(float[] x, int countX, float[] y, int countY, int state);

  public static native void onGameCenterGetFriendsComplete(String list, long callback);

  public static native void onPurchaseFinish(String[] skuNames, int[] responseCodes, String[] purchaseData, byte[][] signature, String[] originalJson, long purchase_task, int count);
  public static native void onPurchaseConsumed(String token, boolean consumed, String error, long callback, int count);
  public static native void onPurchaseRequestProductInfoFinish(String[] sku, String[] title, String[] price, boolean[] isDiscount, long callback);
  public static native void onTextEntered(String text, long callback, boolean send);
  public static native void onTapjoySpendCurrency(long balanceAfter, int succeeded);
  public static native void onTapjoyUpdateCurrency();
  public static native void onRenderTextComplete(Bitmap bmpText, int w, int h);

  public static native void onDownloadComplete(String path, long session, byte[] errorText, int errorTextLen);
  public static native boolean onDownloadProgress(String path, long session, int sizeDownloaded, int totalSize);
  public static native boolean onDownloadStreaming(String path, long session, byte[] data, int dataLen);
  public static native void onRequestDataSizeComplete(String url, long session,  int size);
  public static native void onSendComplete(byte[] data, int dataLen, long session);

  /**
   * Routes a finished game-service request to GameServicesCallbacks with its task id, status,
   * response body, code and error text.
   */
  public static void onGSRequestFinished(long taskId, boolean success, String response, int code, String error)
  {
    GameServicesCallbacks.onRequestFinished(taskId, success, response, code, error);
  }

  public static void onInitialLoadingComplete()
  {
    if (activity != null)
      activity.onInitialLoadingComplete();
  }

  public static void onInitialLoadingProgress(int progress)
  {
    if (activity != null)
      activity.onInitialLoadingProgress(progress);
  }

  public static int parseFarsiPrice(String price)
  {
    return PriceParser.parse(price);
  }

  /**
   * The step is not logged once the activity is shutting down.
   */
  public static void setLaunchStepInfo(String step)
  {

    if (activity != null && !activity.isShuttingDown())
      activity.logLaunchStep(step);
  }

  /**
   * Posted to the UI thread, with the activity rechecked there because it may be gone by the time
   * the task runs.
   */
  public static void setWaitDialogVisible(final boolean isVisible)
  {
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.setWaitDialogVisible(isVisible);
      }
    });
  }

  /**
   * Lays out text with word wrapping at wrapWidth, shrinking the font one point per pass until the
   * height fits, optionally truncating with "...", then draws it into textBitmap and passes it to
   * onRenderTextComplete. Returns true only when a non-empty bitmap was produced.
   */
  static public boolean renderText(byte[] text, boolean isUNC, int wrapWidth, String fontName, int fontSize, int color, int underlineValue, int calculatedHeight, boolean isAlign, boolean isQuality, boolean filterPicture, boolean harshEncode)
  {
    boolean res = false;
    if (activity == null)
      return res;
    if (fontTable == null)
      return res;
    if (textPaint == null)
      return res;
    // An unknown font name keeps whatever typeface the shared paint was last given.
    Typeface ft = fontTable.get(fontName);
    if (ft != null)
      textPaint.setTypeface(ft);
    textPaint.setAntiAlias(true);
    textPaint.setSubpixelText(true);
    // Only the low 24 bits are used and alpha is forced to 255: 0x336699 gives red 51, green 102,
    // blue 153.
    int r = (color >> 16) & 0xff;
    int g = (color >> 8) & 0xff;
    int b = (color >> 0) & 0xff;
    textPaint.setARGB(255, r, g, b);

    // Set on every render, since textPaint is shared across renders.
    textPaint.setUnderlineText(underlineValue > 0);

    float maxTextWidth = 0;
    float maxTextHeight = 0;
    float lineHeight = 0;
    float lineH = 0;
    // The decoded string's UTF-16 characters are the units that widths and lineInfo index.
    String outputTxt = new String(text, isUNC ? utf32LeCharset : utf8Charset);
    StringBuilder strTxtBuilder = new StringBuilder(outputTxt);

    // The height limit defaults to 1024 pixels when none is given.
    maxTextHeight = (calculatedHeight > 0 ? calculatedHeight : 1024);
    // One width per character; refilled on each pass because widths change with the font size.
    float[] widths = new float[strTxtBuilder.length()];

    int linescount = 0;
    if (strTxtBuilder.length() > 0)
    {
      do
      {
        // Post-decrement: the pass uses the current size, then lowers it, so starting at 20 the
        // passes measure at 20, 19, 18 and so on. The loop ends when the text fits, after a pass
        // at size 1, or when a failure sets fontSize to -1.
        textPaint.setTextSize(fontSize--);

        // Font spacing is the line height used both to measure the block and to place each line.
        lineHeight = textPaint.getFontSpacing();

        // n is the number of character widths filled; the layout walks positions 0 to n-1.
        final int n = textPaint.getTextWidths(strTxtBuilder.toString(), widths);

        maxTextWidth = 0;
        linescount = 0;

        // layout the text
        for (int x = 0; x < n; )
        {
          // try and fit as much as possible of the remaining text on one line
          float lineWidth = 0;
          int lineEnd;
          float skipWidth = 0;
          int skipPos = -1;

          // Scans forward from x, adding character widths until a newline ends the line, the text
          // runs out, or the next character would exceed wrapWidth.
          for (lineEnd = x; lineEnd < n; )
          {
            char c = strTxtBuilder.charAt(lineEnd);
            if (c == '\n')
            {
              lineEnd++;
              break;
            }

            // skipWidth records the width up to but not including the space, the natural width of
            // the line if it wraps there.
            if (c == ' ')
            {
              // mark this as a likely place to wrap...
              skipWidth = lineWidth;
              skipPos = lineEnd;
            }

            // wrap when the line gets wider than wrapWidth
            float charWidth = widths[lineEnd];
            // The sum is truncated to int before comparing, so 100.7 still fits a wrapWidth of
            // 100. A wrapWidth of 0 or less disables wrapping, leaving only newlines to break
            // lines.
            if ((((int) (lineWidth+charWidth)) > wrapWidth) && (wrapWidth > 0))
            {
              // Example: in "ab cd" with the overflow at 'd', skipPos is 2, so the scan restarts
              // at the space, takes it and any further spaces (plus a newline right after them),
              // and stops at 'c', which starts the next line.
              if (skipPos >= 0)
              {
                // wrap at the last space and keep the following spaces on this line
                lineEnd = skipPos;
                lineWidth = skipWidth;
                for (; lineEnd < n; lineEnd++)
                {
                  c = strTxtBuilder.charAt(lineEnd);
                  if (c == '\n')
                  {
                    // keep \n on this line...
                    lineEnd++;
                    break;
                  }
                  if (c != ' ')
                    break;
                  lineWidth += widths[lineEnd];
                }
              }
              else if (lineWidth == 0)
              {
                // forced to break in the middle of a word because one word is too
                // long to fit on a single line
                lineWidth = wrapWidth;
                lineEnd++;
              }
              // In the remaining case, a line that already has text but no space, lineEnd stays at
              // the overflowing character, so the word is split there.
              break;
            }
            else
            {
              // this can fit on the line, add it and move on...
              lineWidth += charWidth;
              lineEnd++;
            }
          }

          // A line that consumed nothing would leave x unchanged and loop forever; fontSize -1
          // ends shrinking and makes the code after the loop report failure.
          if (lineEnd == x)
          {
            // nothing fits
            fontSize = -1;
            break;
          }
          else if (linescount < 128)
          {
            // skip leading spaces
            if (isAlign)
            {
              // Leading spaces are dropped only for centred text; left-aligned lines keep them as
              // indentation.
              while ((x < lineEnd) && (strTxtBuilder.charAt(x) == ' '))
              {
                lineWidth -= widths[x];
                ++x;
              }
            }

            // skip trailing spaces & new lines
            int lineEndTrim = lineEnd;
            // Newline widths were never added, so only trimmed spaces reduce lineWidth. The
            // trimmed end is stored, while x moves on from the untrimmed lineEnd, so consumed
            // spaces and newlines are not laid out twice.
            while (x < lineEndTrim)
            {
              char c = strTxtBuilder.charAt(lineEndTrim-1);
              if (c == ' ')
              {
                --lineEndTrim;
                lineWidth -= widths[lineEndTrim];
              }
              else if (c == '\n')
                --lineEndTrim;
              else
                break;
            }

            final int linesByThree = 3*linescount;
            lineInfo[linesByThree] = x;
            lineInfo[linesByThree+1] = lineEndTrim;
            // The width is rounded up to whole pixels: 99.2 is stored as 100.
            lineInfo[linesByThree+2] = (int)Math.ceil(lineWidth);

            ++linescount;
            maxTextWidth = Math.max(maxTextWidth, lineInfo[linesByThree+2]);
            // The next line starts after everything this line consumed, including its trailing
            // spaces and newline.
            x = lineEnd;
          }
          else
          {
            Log.e("text", "Too many lines in text");
            fontSize = -1;
            break;
          }
        }

        // The block height is rounded up: 3 lines at a spacing of 18.5 give 56.
        lineH = (int) Math.ceil(linescount * lineHeight);

        // now check line count
        if (filterPicture && (lineH > maxTextHeight))
        {
          // too many lines let redo it but with '...' instead

          // find out where we need to break to fit '...' on the last line
          final int lineCount = (int) (maxTextHeight / lineHeight);
          // lineCount is how many whole lines fit: a 100-pixel limit at a spacing of 30 keeps 3,
          // and the third is the one that gets "...". If no whole line fits, truncation is skipped
          // and the loop tries a smaller size.
          int lineEnd = 0;
          if (lineCount > 0)
          {
            // The scan starts from the ellipsis width, so only characters that still fit beside it
            // are kept.
            float lineWidth = textPaint.measureText("...");

            // move one line up
            final int linesByThree = 3*(lineCount - 1);
            // The last kept line is rescanned from its start; characters it had beyond the cut are
            // dropped.
            lineEnd = lineInfo[linesByThree];
            final int lastLineEnd = lineInfo[linesByThree+1];
            // figure out where stop and render '...' charachters
            for (; lineEnd < lastLineEnd; lineEnd++)
            {
              final float charWidth = widths[lineEnd];
              final float curWidth = lineWidth + charWidth;
              // This comparison uses the float width directly, without the int truncation used
              // during layout.
              if (wrapWidth < curWidth)
                break;
              lineWidth = curWidth;
            }

            // update the last line...
            if (lineWidth <= wrapWidth)
            {
              // update lineInfo for the last line rendered
              lineInfo[linesByThree+1] = lineEnd;
              lineInfo[linesByThree+2] = (int)Math.ceil(lineWidth);

              // calculate the new line count
              lineH = (int) Math.ceil(lineCount * lineHeight);
              // Lowering linescount drops every line after the cut; their lineInfo entries are
              // left in place but never read.
              linescount = lineCount;
              // The maximum is recomputed before the last width is negated, so it sees only
              // positive widths.
              maxTextWidth = 0;
              for (int iii = 0; iii < linescount; ++iii)
                maxTextWidth = Math.max(maxTextWidth, lineInfo[3*iii+2]);

              // mark as truncated
              lineInfo[linesByThree+2] = -lineInfo[linesByThree+2];
              // This break leaves the do-while, keeping the size just tried. If the ellipsis alone
              // is wider than wrapWidth, as with a wrapWidth of 0 or less, no truncation is made
              // and shrinking continues.
              break;
            }
          }
        }

      }
      while ((lineH > maxTextHeight) && (fontSize > 0));
    }
    else
    {
      // Empty text yields zero sizes, so nothing is drawn and the method returns false.
      maxTextWidth = maxTextHeight = lineH = linescount = 0;
    }

    // Reached after the nothing-fits or too-many-lines markers, or when the first pass started at
    // a size of 0 or below. Running out of sizes after a pass at 1 leaves fontSize at 0, which
    // still draws even if the block is taller than the limit.
    if (fontSize < 0)
    {
      Log.e("text", "Couldn't render text");
      maxTextWidth = lineH = 0;
    }

    // Drawing happens only when both dimensions are positive, so failures and empty text skip the
    // bitmap entirely.
    if (maxTextWidth > 0 && lineH > 0)
    {
      int w = (int) maxTextWidth;
      int h = (int) lineH;

      if (harshEncode)
      {
        // grow the texture dimensions to powers of two
        int log2 = (int) Math.ceil(Math.log(maxTextWidth) / Math.log(2f));

        // Rounds each dimension up to a power of two: width 300 gives log2 of about 8.23, rounded
        // to 9, so 512; height 90 gives 7, so 128.
        w = (int) Math.pow(2f, log2);
        log2 = (int) Math.ceil(Math.log(lineH) / Math.log(2f));
        h = (int) Math.pow(2f, log2);
      }
      else
      {
        w = (int) Math.ceil(maxTextWidth);
        h = (int) Math.ceil(lineH);
      }
      // The existing bitmap is reused only when its size matches exactly; otherwise it is recycled
      // before the replacement is created.
      if (textBitmap == null || textBitmap.getWidth() != w || textBitmap.getHeight() != h)
      {
        if (textBitmap != null)
          textBitmap.recycle();
        // isQuality selects the 32-bit ARGB_8888 format; otherwise the 16-bit ARGB_4444 format is
        // used.
        final Bitmap.Config cfg = (isQuality) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
        textBitmap = Bitmap.createBitmap(w, h, cfg);
      }

      Canvas canvas = new Canvas(textBitmap);
      // Clearing to transparent is needed because the bitmap may still hold the previous render.
      textBitmap.eraseColor(0);
      // Negating ascent gives the distance from the top of a line to its baseline, so line iii has
      // its baseline at iii times lineHeight plus this value.
      float descent = -textPaint.ascent();

      float strWidth;
      for (int iii = 0; iii < linescount; ++iii)
      {
        final int linesByThree = 3 * iii;
        final int start = lineInfo[linesByThree];
        final int end = lineInfo[linesByThree + 1];
        strWidth = lineInfo[linesByThree + 2];
        // A negative stored width marks the line cut by the ellipsis step; its absolute value is
        // the width including "...".
        final boolean truncated = strWidth < 0;
        // Empty lines are not drawn but still keep their vertical slot, because y is computed from
        // the line index.
        if (end > start || truncated)
        {
          if (truncated)
          {
            strWidth = -strWidth;
          }

          // Centred lines are offset by half the spare width: a 120-pixel line in a 200-pixel
          // block starts at x = 40.
          float x = isAlign ? ((maxTextWidth - strWidth) * 0.5f) : 0;
          float y = iii * lineHeight + descent;
          if (truncated)
          {
            // The ellipsis is appended only at draw time; lineInfo holds the end of the kept
            // characters.
            String txt = strTxtBuilder.substring(start, end) + "...";
            canvas.drawText(txt, 0, txt.length(), x, y, textPaint);
          }
          else
          {
            canvas.drawText(strTxtBuilder.toString(), start, end, x, y, textPaint);
          }
        }
      }
      // Reports the content size rather than the bitmap size, so with power-of-two sizing a 300 by
      // 90 text is reported inside a 512 by 128 bitmap.
      onRenderTextComplete(textBitmap, (int) maxTextWidth, (int) lineH);
      res = true;

    }
    return res;
  }


  /**
   * Opens the URL with whatever app handles ACTION_VIEW for it; failures, such as no matching app,
   * are only logged.
   */
  static public void openURL(String url)
  {
    if (activity == null)
      return;
    try
    {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      activity.startActivity(i);
    }
    catch (Exception e)
    {
      AMTActivity.logDebug("AMTRoot", "Fail to open URL: " + e.getLocalizedMessage());
    }
  }

  /**
   * Returns true once the downloads view is requested; unlike openURL, there is no catch around
   * startActivity.
   */
  static public boolean openDownloads()
  {
    if (activity == null)
      return false;
    Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
    activity.startActivity(i);
    return true;
  }

  /**
   * Opens this app's system details page through a "package:" URI built from the package name;
   * returns false without an activity or when starting the activity throws.
   */
  static public boolean openSettings()
  {
    try
    {
      if (activity != null)
      {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(i);
        return true;
      }
    }
    catch (Exception e)
    {
      AMTActivity.logDebug("AMTRoot", "Fail to open application settings: " + e.getLocalizedMessage());
    }
    return false;
  }

  static public boolean sendEmail(String targetEmail, String subject, String message)
  {
    if (activity == null)
      return false;
    Intent i = new Intent(Intent.ACTION_SEND);
    // The message/rfc822 type limits the chooser to apps that handle email.
    i.setType("message/rfc822");
    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{targetEmail});
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT   , message);
    activity.startActivity(Intent.createChooser(i, "Select email application."));
    return true;
  }

  /**
   * The purchase calls that take a callback are posted to the UI thread and return true once
   * posted; the outcome reaches native code later through the purchase callbacks with the same
   * callback value.
   */
  public static boolean purchaseStart(String productId, String payload, long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().start(productId, payload, callback);
      }
    });
    return true;
  }

  public static boolean purchaseConsume(final String purchaseToken, final String skuName, final long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().consume(purchaseToken, skuName, callback);
      }
    });
    return true;
  }

  public static boolean purchaseRestore(final  long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().restore(callback);
      }
    });
    return true;
  }

  public static boolean purchaseRequestProductInfo(final String[] skuNameArray, final String[] payload, final long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().requestProductInfo(skuNameArray, payload, callback);
      }
    });
    return true;
  }

  public static boolean purchaseCollectForgotten(final long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().collectForgotten(callback);
      }
    });
    return true;
  }

  /**
   * These IAP queries run synchronously on the calling thread and return the helper's answer, or
   * false without an activity.
   */
  public static boolean purchaseOpenSubscriptionSettings()
  {
    if (activity == null)
      return false;
    return activity.getIapHelper().openSubscriptionSettings();
  }

  public static boolean purchaseSetTestMode(boolean isTest)
  {
    if (activity == null)
      return false;
    return activity.getIapHelper().setTestMode(isTest);
  }

  public static boolean purchaseIsSubscriptionSupported()
  {
    if (activity == null)
      return false;
    return activity.getIapHelper().isSubscriptionSupported();
  }

  public static boolean purchaseIsSubscriptionUpdateSupported()
  {
    if (activity == null)
      return false;
    return activity.getIapHelper().isSubscriptionUpdateSupported();
  }

  public static boolean purchaseChangeAPI(final int apiType)
  {
    if (activity == null)
      return false;
    return activity.getIapHelper().changeAPI(apiType);

  }

  /**
   * Same posting as purchaseStart, with oldProductIdForUpgrade passed to the helper alongside the
   * new product.
   */
  public static boolean purchaseSubscribe(final String productId, final String payload, final String oldProductIdForUpgrade, final long callback)
  {
    if (activity == null)
      return false;
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (activity != null)
          activity.getIapHelper().subscribe(productId, payload, oldProductIdForUpgrade, callback);
      }
    });
    return true;
  }
}
