/*
 * Drives the notification plug-in the way a Unity game would. It points the player at a
 * Robolectric activity, schedules two one-shot alarms and a daily repeating alarm, and fires every
 * scheduled alarm through the shadow AlarmManager. It then prints each posted notification,
 * reschedules and stops the stamina alarm, and clears everything. It calls print after each stage
 * so the alarm and notification counts can be compared by eye.
 */
package jp.ralrenex.games.metalheroes.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

/**
 * Does the host's part: an activity stands for the Unity player's, a game's script calls the
 * plug-in, and Robolectric's AlarmManager delivers the alarms. It prints what happens and asserts
 * nothing. Run it with: mvn -q test -Dtest=NotificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in takes its context from this static field, and the scheduled intents carry
        // this activity's class as the one to open, so it is set before the first call.
        UnityPlayer.currentActivity = activity;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        UnityAndroidNotification.sendNotification("stamina", "Your stamina is full", "Stamina", 3600);
        UnityAndroidNotification.sendNotification("event", "The boss event has begun", "Event", 600);
        // With an 86400 s interval the daily alarm starts at 12:00:00 today, or one interval later
        // if that time has already passed.
        UnityAndroidNotification.sendRepeatNotification("daily", "Your daily bonus is ready", "Daily", 12, 0, 0, 86400);
        print("Scheduled", alarms, notifications);

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Fired alarms arrive as broadcasts queued on the main looper; idling it runs the receiver
        // so its notifications exist before they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            ShadowNotification shown = shadowOf(notification);
            System.out.println("Posted: title=\"" + shown.getContentTitle() + "\" text=\""
                    + shown.getContentText() + "\" channel=" + notification.getChannelId());
        }

        // The game schedules stamina again, then stops it.
        UnityAndroidNotification.sendNotification("stamina", "Your stamina is full", "Stamina", 3600);
        UnityAndroidNotification.stopSchedulePushNotification("stamina");
        print("After stopSchedulePushNotification(\"stamina\")", alarms, notifications);

        UnityAndroidNotification.clearAllNotifications();
        print("After clearAllNotifications()", alarms, notifications);
    }

    private static void print(String when, ShadowAlarmManager alarms, NotificationManager notifications) {
        System.out.println(when + ": " + alarms.getScheduledAlarms().size() + " alarm(s), "
                + shadowOf(notifications).getAllNotifications().size() + " notification(s) shown");
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The event type is read back from the extra saved in each alarm's PendingIntent; a
            // one-shot alarm prints an interval of 0 ms.
            System.out.println("  " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("EventType")
                    + " at " + new Date(alarm.getTriggerAtMs()) + ", interval " + alarm.getIntervalMs() + " ms");
        }
    }
}
