/*
 * Checks local notifications, notification taps, deep links and push registration in a launched
 * MainActivity, using Robolectric's alarm and notification manager shadows. A scheduled
 * notification becomes an alarm; firing it and idling the main looper posts the notification.
 * Re-delivering its content intent, or a VIEW intent, reaches the engine as a callback. Without
 * POST_NOTIFICATIONS, scheduling adds no alarm, and registration asks for that permission first.
 */
package deeplinks;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.evriren.MainActivity;
import com.evriren.host.EngineStub;
import com.evriren.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    MainActivity activity;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void launch() throws Exception {
        activity = Launcher.launch();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /**
     * Checks that the last permission request is POST_NOTIFICATIONS and answers it. A grant is
     * applied to the application shadow first, so permission checks agree with the result
     * delivered.
     */
    void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions[0]);
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void scheduledNotificationIsPostedByItsAlarmAndItsTapReachesTheEngine() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // The 60 puts the alarm more than 50000 ms ahead, with 7 as the notification id.
        Launcher.play("AMTRoot.scheduleLocalNotification \"Energy full\" \"Come back and play\" 7 60 false true \"\"");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 50000);
        alarms.fireAlarm(alarm);
        // Idling lets the work started by the alarm post the notification under id 7.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(7);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Re-delivers the intent saved in the notification's content intent, as a tap would, and
        // expects the engine to get onReceiveLocalNotification with the id.
        Launcher.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertNotNull(Launcher.await("onReceiveLocalNotification(7)"));

        // A VIEW intent carrying a URI is passed on as a push notification with the URI text.
        Launcher.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?gift=1")));
        assertNotNull(Launcher.await("onReceivePushNotification(game://open?gift=1)"));
    }

    @Test
    public void cancellingRemovesAlarmsAndPostedNotifications() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        Launcher.play("AMTRoot.scheduleLocalNotification \"A\" \"\" 7 60 false true \"\"");
        Launcher.play("AMTRoot.scheduleLocalNotification \"B\" \"\" 8 0 false false \"\"");
        Launcher.play("AMTRoot.scheduleLocalNotification \"C\" \"\" 9 60 false true \"\"");
        // Fires B, the only alarm due within 30 s, which posts notification 8. A and C stay
        // scheduled, so cancelling 7 leaves one alarm, and cancelling all leaves none and removes
        // the posted 8.
        alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(a -> a.triggerAtTime - System.currentTimeMillis() < 30000).findFirst().get());
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.play("AMTRoot.cancelLocalNotification 7");
        assertEquals(1, alarms.getScheduledAlarms().size());
        Launcher.play("AMTRoot.cancelAllLocalNotifications");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(notifications.getNotification(8));
    }

    @Test
    public void pushRegistrationAsksForThePermissionThenReportsTheTokenAndAvailability() throws Exception {
        Launcher.play("AMTRoot.setNotificationsAvailabilityCallback 3");
        // The callback reports false right away, echoing 3, while the permission is not granted.
        assertNotNull(Launcher.await("onNotificationAvailabilityChanged(false, 3)"));
        Launcher.play("AMTRoot.scheduleLocalNotification \"A\" \"\" 7 60 false true \"\"");
        // Without the permission, the notification is not scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());
        Launcher.play("AMTRoot.registerForPushNotification 5");
        answerPermission(true);
        // After the grant, the token is a 36-character string of hex digits and dashes followed by
        // the echoed 5, and availability turns true.
        assertTrue(Launcher.settleUntil(() -> EngineStub.calls.toString().matches(".*onRegisterPushNotification\\(true, [-0-9a-f]{36}, 5\\).*"), 2000));
        assertNotNull(Launcher.await("onNotificationAvailabilityChanged(true, 3)"));
    }

    @Test
    public void refusedPermissionReportsNotRegistered() throws Exception {
        Launcher.play("AMTRoot.registerForPushNotification 6");
        answerPermission(false);
        // A refusal gives false with an empty token.
        assertNotNull(Launcher.await("onRegisterPushNotification(false, , 6)"));
    }
}
