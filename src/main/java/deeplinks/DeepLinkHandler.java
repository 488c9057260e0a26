package deeplinks;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import push.PushMessaging;

/**
 * Notifications and links into the app: push registration (with the notification permission),
 * notification availability, and local notifications set as alarms whose receiver posts them. A
 * notification's tap opens the app with its id, which reaches the engine like a deep link does.
 */
public class DeepLinkHandler {
    /**
     * Set on the alarm intent and on the tap's launch intent. Its presence, not its value, marks a
     * local notification, so id 0 works too.
     */
    public static final String EXTRA_ID = "amt_notification_id";
    /**
     * 0 means no registration is waiting for the permission answer.
     */
    public long pushCallback = 0;
    /**
     * 0 means no one listens, and reportAvailability then does nothing.
     */
    public long availabilityCallback = 0;
    /**
     * null until something is reported, so the first check always reports.
     */
    public Boolean available = null;

    public static boolean hasPermission(Context context) {
        // Before API 33, posting notifications needs no runtime permission.
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canNotify(Context context) {
        // Both the runtime permission and the user's notification setting must allow it.
        return hasPermission(context) && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public void handleLaunchIntent(Intent intent) {
        // A launch is handled the same as a later intent.
        onNewIntent(intent);
    }

    /** A local notification's tap carries its id; any other intent with data is a link, passed on as a push payload. */
    public void onNewIntent(Intent intent) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        // Without a running activity there is no game thread, so the intent is dropped.
        if (activity == null || intent == null) {
            return;
        }
        // Checked before the data because a tap intent may also carry the link as data. That tap
        // is reported as a local notification, not as a push payload.
        if (intent.hasExtra(EXTRA_ID)) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            activity.runOnGameThread(() -> AMTRoot.onReceiveLocalNotification(id));
        } else if (intent.getDataString() != null) {
            String payload = intent.getDataString();
            activity.runOnGameThread(() -> AMTRoot.onReceivePushNotification(payload));
        }
    }

    /** Settings may have changed while the app was away. */
    public void onResume() {
        reportAvailability();
    }

    /**
     * granted is unboxed when a registration is waiting, so it must not be null then.
     */
    public void onPermissionResult(Boolean granted) {
        if (pushCallback != 0) {
            register(granted, pushCallback);
            // Cleared after use so a later permission result does not register a second time.
            pushCallback = 0;
        }
        // The answer to the permission request can change availability either way.
        reportAvailability();
    }

    /** Asks for the notification permission first when it is missing; registered is false if it is refused. */
    public void registerForPushNotification(long callback) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity == null) {
            return;
        }
        if (!hasPermission(activity)) {
            pushCallback = callback;
            // The registration finishes in onPermissionResult with the user's answer.
            activity.permissionRequester.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        register(true, callback);
    }

    public static void register(boolean registered, long callback) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            // An empty token goes with a refused registration.
            String token = registered ? PushMessaging.getToken(activity) : "";
            activity.runOnGameThread(() -> AMTRoot.onRegisterPushNotification(registered, token, callback));
        }
    }

    /** The callback hears the availability now and again whenever it changes. */
    public void setNotificationsAvailabilityCallback(long callback) {
        availabilityCallback = callback;
        // Reset so the new callback hears the current state even if it has not changed.
        available = null;
        reportAvailability();
    }

    public final void reportAvailability() {
        AMTActivity activity = AMTActivity.getRunningInstance();
        // Read once so the posted call carries the callback seen by this check.
        long callback = availabilityCallback;
        if (activity == null || callback == 0) {
            return;
        }
        boolean now = canNotify(activity);
        // Reports only on the first check or on a change.
        if (available == null || available != now) {
            available = now;
            activity.runOnGameThread(() -> AMTRoot.onNotificationAvailabilityChanged(now, callback));
        }
    }

    /**
     * The request code id keeps one PendingIntent per id. FLAG_UPDATE_CURRENT puts the new extras
     * on it when the same id is scheduled again.
     */
    public static PendingIntent alarm(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent.setClass(context, NotificationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Ids with an alarm set, kept so that all of them can be cancelled after a restart too. */
    public static SharedPreferences scheduled(Context context) {
        // Mode 0 is private to the app.
        return context.getSharedPreferences("AMT_NOTIFICATIONS", 0);
    }

    /** Posts notification id after notBefore seconds; returns false when notifications cannot be shown. */
    public boolean scheduleLocalNotification(Context context, String title, String content, int id, int notBefore, boolean snoozePermission,
                                             boolean withSound, String deepLinkUri) {
        if (!canNotify(context)) {
            return false;
        }
        // The receiver reads these extras back under the same keys.
        Intent intent = new Intent().putExtra(EXTRA_ID, id).putExtra("title", title).putExtra("content", content)
                .putExtra("sound", withSound).putExtra("link", deepLinkUri);
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + notBefore * 1000L, alarm(context, id, intent));
        // Keyed by the id as a decimal string, which cancelAllLocalNotifications parses back.
        scheduled(context).edit().putBoolean(String.valueOf(id), true).apply();
        return true;
    }

    public void cancelLocalNotification(int id) {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            // An empty intent matches the stored PendingIntent because alarm() sets the same class
            // and extras are ignored when intents are matched.
            context.getSystemService(AlarmManager.class).cancel(alarm(context, id, new Intent()));
            // Also removes a notification already posted under this id.
            context.getSystemService(NotificationManager.class).cancel(id);
            scheduled(context).edit().remove(String.valueOf(id)).apply();
        }
    }

    public void cancelAllLocalNotifications() {
        AMTActivity activity = AMTActivity.getRunningInstance();
        if (activity != null) {
            for (String id : scheduled(activity).getAll().keySet()) {
                // Each key was written by scheduleLocalNotification, so it parses as an int.
                cancelLocalNotification(Integer.parseInt(id));
            }
        }
    }

    /** Fired by the alarm: posts the notification, whose tap opens the app with the id (and link as data). */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 if the extra is missing.
            int id = intent.getIntExtra(EXTRA_ID, 0);
            String link = intent.getStringExtra("link");
            // EXTRA_ID on the launch intent makes onNewIntent treat the tap as a local
            // notification.
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra(EXTRA_ID, id);
            if (link != null && !link.isEmpty()) {
                open.setData(Uri.parse(link));
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                // Channels exist from API 26 on. Creating an existing channel again changes
                // nothing.
                manager.createNotificationChannel(new NotificationChannel("notifications", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Posting under the id lets cancelLocalNotification(id) remove it, and a later post
            // with the same id replaces it.
            manager.notify(id, new NotificationCompat.Builder(context, "notifications")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("content"))
                    .setSilent(!intent.getBooleanExtra("sound", true))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build());
        }
    }
}
