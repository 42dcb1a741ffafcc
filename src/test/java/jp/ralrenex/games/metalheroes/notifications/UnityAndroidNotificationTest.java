/*
 * Checks UnityAndroidNotification under Robolectric. Each test points UnityPlayer at a fresh
 * activity, calls the plug-in's static methods, and inspects the shadow AlarmManager's alarms and
 * the intents saved in their PendingIntents. Firing an alarm through fire delivers the broadcast
 * back to the plug-in's receiver, and the shadow NotificationManager then shows what was posted.
 * Together the tests pin one exact RTC_WAKEUP alarm per event type, repeating alarms anchored at
 * today's clock time, cancellation by type, and notifications keyed by event name.
 */
package jp.ralrenex.games.metalheroes.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidNotificationTest {
    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before each test so every intent the plug-in builds names this plain Activity in its
        // Clazz extra.
        UnityPlayer.currentActivity = activity;
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Delivers the saved broadcast, then idles the main looper so onReceive has run and posted its
     * notification before the test asserts.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today at hour:minute:second, with the current millisecond as the code's Calendar keeps it. */
    private static long today(int hour, int minute, int second, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Only hour, minute and second are overwritten, so date and millisecond come from now; for
        // example, now at 10:15:30.250 with 23:59:59 gives today 23:59:59.250.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void sendNotificationSetsOneExactAlarmPerEventType() {
        // The plug-in reads the clock between these two readings, so a 60 s delay must trigger
        // within before + 60000 and after + 60000 ms.
        long before = System.currentTimeMillis();
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full", "Stamina", 60);
        long after = System.currentTimeMillis();

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Interval 0 marks a one-shot alarm and a zero window marks an exact one.
        assertEquals(0, alarm.getIntervalMs());
        assertEquals(0, alarm.getWindowLengthMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        Intent intent = intentOf(alarm);
        assertEquals(UnityAndroidNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals("Stamina is full", intent.getStringExtra("EventMessage"));
        assertEquals("Stamina", intent.getStringExtra("EventName"));
        assertEquals("stamina", intent.getStringExtra("EventType"));
        assertEquals(Activity.class.getName(), intent.getStringExtra("Clazz"));

        // Same event type with a new message: the count stays at one, so the alarm is replaced
        // rather than added, and it carries the latest extras.
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full again", "Stamina", 120);
        assertEquals(1, alarms().size());
        assertEquals("Stamina is full again", intentOf(alarms().get(0)).getStringExtra("EventMessage"));
    }

    @Test
    public void sendRepeatNotificationStartsAtTodaysTimeOrOneIntervalLater() {
        long before = System.currentTimeMillis();
        UnityAndroidNotification.sendRepeatNotification("night", "Good night", "Night", 23, 59, 59, 86400);
        // Run at 10:15:30.250, night triggers today at 23:59:59.250 and repeats every 86400000 ms,
        // while midnight has passed and triggers at 01:00:00.250, repeating every 3600000 ms.
        UnityAndroidNotification.sendRepeatNotification("midnight", "Midnight", "Midnight", 0, 0, 0, 3600);
        long after = System.currentTimeMillis();

        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            boolean night = "night".equals(intentOf(alarm).getStringExtra("EventType"));
            // 23:59:59 is still ahead today; 00:00:00 has passed, so it starts one hour later.
            long expectedBefore = night ? today(23, 59, 59, before) : today(0, 0, 0, before) + 3600000L;
            // Bounds come from both clock readings because the plug-in's own reading falls between
            // them.
            long expectedAfter = night ? today(23, 59, 59, after) : today(0, 0, 0, after) + 3600000L;
            assertEquals(night ? 86400000L : 3600000L, alarm.getIntervalMs());
            assertTrue(alarm.getTriggerAtMs() >= expectedBefore && alarm.getTriggerAtMs() <= expectedAfter);
        }
    }

    @Test
    public void stopSchedulePushNotificationCancelsOnlyThatEventType() {
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full", "Stamina", 60);
        UnityAndroidNotification.sendRepeatNotification("daily", "Daily bonus", "Daily", 23, 59, 59, 86400);

        // The daily alarm must survive, so cancellation matches on event type alone.
        UnityAndroidNotification.stopSchedulePushNotification("stamina");
        assertEquals(1, alarms().size());
        assertEquals("daily", intentOf(alarms().get(0)).getStringExtra("EventType"));

        UnityAndroidNotification.stopSchedulePushNotification("daily");
        assertEquals(0, alarms().size());
    }

    @Test
    public void clearAllNotificationsRemovesAlarmsAndShownNotifications() throws Exception {
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full", "Stamina", 60);
        UnityAndroidNotification.sendRepeatNotification("daily", "Daily bonus", "Daily", 23, 59, 59, 86400);
        fire(alarms().get(0));
        // The one posted notification must also be removed by clearAllNotifications, not just the
        // pending alarms.
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());

        UnityAndroidNotification.clearAllNotifications();

        assertEquals(0, alarms().size());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        // After a process restart the in-memory list is empty; earlier alarms are still cancelled.
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full", "Stamina", 60);
        // Empties the plug-in's private static list of intents by reflection, as a restart would;
        // the following clear must still cancel the stamina alarm without that list.
        Field list = UnityAndroidNotification.class.getDeclaredField("mNotificationIntents");
        list.setAccessible(true);
        ((List<?>) list.get(null)).clear();
        UnityAndroidNotification.clearAllNotifications();
        assertEquals(0, alarms().size());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheActivity() {
        UnityAndroidNotification.sendNotification("stamina", "Stamina is full", "Stamina", 60);
        fire(alarms().get(0));

        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // Title and channel id are the same string, the fixed prefix joined to the event name, and
        // the channel must exist after posting.
        String title = "Metal Heroes - Stamina";
        assertEquals(title, shadowOf(notification).getContentTitle().toString());
        assertEquals("Stamina is full", shadowOf(notification).getContentText().toString());
        assertEquals(title, notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel(title));
        // getIdentifier returns 0 when no app_icon drawable exists, so the nonzero check comes
        // before comparing it with the small icon.
        int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, notification.getSmallIcon().getResId());
        // Tapping the notification opens the activity named in the Clazz extra.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());

        // Another alarm for the same event name replaces the notification shown.
        UnityAndroidNotification.sendNotification("stamina2", "Stamina is full again", "Stamina", 60);
        fire(alarms().get(0));
        shown = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Stamina is full again", shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void unknownActivityClassPostsNothing() {
        // Clazz names no class, so the receiver has no activity to open; it must post nothing and
        // not throw.
        Intent intent = new Intent(activity, UnityAndroidNotification.class)
                .putExtra("EventMessage", "Stamina is full")
                .putExtra("EventName", "Stamina")
                .putExtra("EventType", "stamina")
                .putExtra("Clazz", "jp.ralrenex.games.metalheroes.NoSuchActivity");

        new UnityAndroidNotification().onReceive(activity, intent);

        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
    }
}
