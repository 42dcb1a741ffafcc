/*
 * Schedules local notifications for a Unity game with AlarmManager and posts them when the alarm's
 * broadcast comes back to this same receiver. The static entry points put message, name, type and
 * the current activity's class name into a broadcast Intent. They wrap it in a PendingIntent keyed
 * by eventType.hashCode() and set a one-shot or a repeating alarm. Each eventType is kept in an
 * in-process list and in SharedPreferences, so clearing can still cancel alarms after a process
 * restart. onReceive rebuilds a launch intent for the saved activity class, creates a channel on
 * Android O and later, and posts the notification.
 */
package jp.ralrenex.games.metalheroes.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class UnityAndroidNotification extends BroadcastReceiver {
    private static final String TAG = UnityAndroidNotification.class.getSimpleName();

    /**
     * Cached per receiver instance and filled on the first onReceive call that reaches
     * notification building.
     */
    private NotificationManager notificationManager = null;
    /**
     * Holds every PendingIntent scheduled in this process, duplicates included, until
     * clearAllNotifications empties it; it is lost when the process dies.
     */
    private static List<PendingIntent> mNotificationIntents = new ArrayList<>();

    /**
     * 通知
     * @param eventType
     * @param eventMessage
     * @param eventName
     * @param interval 秒
     */
    public static void sendNotification(String eventType, String eventMessage, String eventName, int interval) {
        // Every static method reads UnityPlayer.currentActivity, so it must be non-null when these
        // entry points are called.
        scheduleNotification(eventType, eventMessage, eventName, interval);
    }

    /**
     * 繰り返し通知
     * @param eventType
     * @param eventMessage
     * @param eventName
     * @param hour
     * @param minute
     * @param seconds
     * @param interval 秒
     */
    public static void sendRepeatNotification(String eventType, String eventMessage, String eventName, int hour, int minute, int seconds, int interval) {
        repeatScheduleNotification(eventType, eventMessage, eventName, hour, minute, seconds, interval);
    }

    /**
     * 通知を追加
     * @param eventType
     * @param eventMessage
     * @param eventName
     * @param interval
     */
    private static void scheduleNotification(String eventType, String eventMessage, String eventName, int interval) {
        Log.e(TAG, "scheduleNotification:" + eventName + "-" + eventMessage + " - " + interval);

        // アラームをセット
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // 処理するクラスをセットする
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);
        notificationIntent.putExtra("EventMessage", eventMessage);
        notificationIntent.putExtra("EventName", eventName);
        notificationIntent.putExtra("EventType", eventType);
        notificationIntent.putExtra("Clazz", UnityPlayer.currentActivity.getClass().getName());

        // The request code is the eventType's hash, and extras play no part in PendingIntent
        // matching. Scheduling the same eventType again therefore reuses this PendingIntent,
        // FLAG_UPDATE_CURRENT swaps in the new extras, and the new alarm replaces the earlier one.
        // Two different eventTypes with equal hash codes would share one alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                UnityPlayer.currentActivity, eventType.hashCode(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The interval is in seconds from now: for example, 3600 fires one hour after the call. A
        // zero or negative interval gives a time that is not in the future, and AlarmManager fires
        // such an alarm right away.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.SECOND, interval);

        long futureInMillis = calendar.getTimeInMillis();
        Log.e(TAG, "TimeInvoked:" + futureInMillis);

        // From KitKat on, set() may be delayed and batched, so setExact is used there to keep the
        // requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }

        // This list lives only in this process; the eventType is also saved, so that
        // clearAllNotifications cancels alarms set before a restart. Rescheduling an eventType adds
        // a duplicate entry.
        mNotificationIntents.add(pendingIntent);
        saveEventType(eventType);
    }

    /**
     * 通知を追加 繰り返し
     * @param eventType
     * @param eventMessage
     * @param eventName
     * @param hour
     * @param minute
     * @param seconds
     * @param interval
     */
    private static void repeatScheduleNotification(String eventType, String eventMessage, String eventName, int hour, int minute, int seconds, int interval) {
        Log.e(TAG, "repeatScheduleNotification:" + eventName + "-" + eventMessage + " - " + hour + ":" + minute + ":" + seconds);

        // アラームをセット
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // 処理するクラスをセットする
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);
        notificationIntent.putExtra("EventMessage", eventMessage);
        notificationIntent.putExtra("EventName", eventName);
        notificationIntent.putExtra("EventType", eventType);
        notificationIntent.putExtra("Clazz", UnityPlayer.currentActivity.getClass().getName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                UnityPlayer.currentActivity, eventType.hashCode(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The time of day is set on today's date, and the milliseconds from the current time are
        // kept, because MILLISECOND is never reset.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);

        // The multiplication is done in long so that large second counts cannot overflow int.
        long intervalLong = interval * 1000L;
        long futureInMillis = calendar.getTimeInMillis();

        // A time already passed today is moved forward by one interval, not by one day, and only
        // once. With hour 9, a call at 10:00 and interval 86400, the first alarm is tomorrow at
        // 9:00. With interval 1800, it becomes today at 9:30, which is still in the past, so the
        // alarm fires immediately.
        if (futureInMillis < Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis()) {
            futureInMillis += intervalLong;
        }
        Log.e(TAG, "TimeInvoked:" + futureInMillis);

        // From KitKat on, setRepeating is inexact, so each delivery may drift from the exact
        // interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureInMillis, intervalLong, pendingIntent);

        mNotificationIntents.add(pendingIntent);
        saveEventType(eventType);
    }

    /**
     * 予約したeventTypeを保存 (プロセス再起動後のクリア用)
     * @param eventType
     */
    private static void saveEventType(String eventType) {
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The set from getStringSet must not be modified, so it is copied before adding. An empty
        // default covers the first save.
        Set<String> eventTypes = new HashSet<>(prefs.getStringSet("EventTypes", new HashSet<String>()));
        eventTypes.add(eventType);
        prefs.edit().putStringSet("EventTypes", eventTypes).apply();
    }

    /**
     * 登録された通知のクリア
     */
    public static void clearAllNotifications() {
        // 通知を削除
        NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes notifications this app has already posted; scheduled alarms are cancelled below.
        manager.cancelAll();

        // タイマーを停止
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntents recorded in this process are cancelled, and the list is then emptied.
        for (PendingIntent pendingIntent : mNotificationIntents) {
            alarmManager.cancel(pendingIntent);
        }
        mNotificationIntents.clear();
        // Alarms scheduled before a process restart are found again by their saved eventType.
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Covers alarms whose PendingIntents are no longer in the list because the process
        // restarted after they were scheduled.
        for (String eventType : prefs.getStringSet("EventTypes", new HashSet<String>())) {
            stopSchedulePushNotification(eventType);
        }
        // The key is dropped only after every saved type has been cancelled. apply writes
        // asynchronously.
        prefs.edit().remove("EventTypes").apply();
    }

    /**
     * タイマー停止
     * @param eventType
     */
    public static void stopSchedulePushNotification(String eventType) {
        Log.e(TAG, "stopSchedulePushNotification:" + eventType);

        // アラームを解除
        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // 処理するクラスをセットする
        Intent notificationIntent = new Intent(UnityPlayer.currentActivity, UnityAndroidNotification.class);

        // This intent carries no extras but names the same component and uses the same request
        // code as the scheduled one, so it matches the scheduled PendingIntent.
        // FLAG_CANCEL_CURRENT also cancels that existing PendingIntent. The eventType stays in
        // mNotificationIntents and in the saved set, so clearAllNotifications cancels it again
        // later.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                UnityPlayer.currentActivity, eventType.hashCode(), notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These extras are the ones set by scheduleNotification or repeatScheduleNotification.
        String sEventMessage = intent.getStringExtra("EventMessage");
        String sEventName = intent.getStringExtra("EventName");
        String sEventType = intent.getStringExtra("EventType");
        String sClazz = intent.getStringExtra("Clazz");

        // The app label plus the event name serves as the channel id and the title, and its hash
        // code serves as the notification id and the request code. Events that share a name
        // therefore replace each other's notification. For example, with label "Game" and name
        // "Stamina", every "Stamina" event posts under channel "Game - Stamina".
        String sNotificationChannelId = context.getString(context.getApplicationInfo().labelRes) + " - " + sEventName;

        Class<?> clazz = null;
        try {
            // This is the activity class recorded at scheduling time. If it cannot be found, the
            // error is logged and no notification is shown.
            clazz = Class.forName(sClazz);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        if (clazz != null) {
            try {
                Intent notificationIntent = new Intent(context, clazz);
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                // Adds the parent activities declared in the manifest, so Back from the opened
                // activity follows that hierarchy.
                taskStackBuilder.addParentStack(clazz);
                taskStackBuilder.addNextIntent(notificationIntent);

                Log.e(TAG, "onReceive EventName=" + sEventName + " sEventMessage=" +sEventMessage);
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(sNotificationChannelId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);

                if (notificationManager == null) {
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // Removes any earlier notification with the same id before posting the new one.
                notificationManager.cancel(sNotificationChannelId.hashCode());

                // Notification Channel ID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create and define new NotificationChannel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // Once a channel exists, creating it again keeps the user's settings. Sound,
                    // vibration and importance are applied only on the first creation for each
                    // event name.
                    NotificationChannel channel = new NotificationChannel(sNotificationChannelId, sNotificationChannelId, importance);
                    // Waits 0 ms, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    channel.enableVibration(true);

                    // Set sound.
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    channel.setSound(soundUri, attributes);

                    notificationManager.createNotificationChannel(channel);
                }

                // On O and later, the channel controls sound and vibration. Earlier versions use
                // the channel-less builder and the defaults bits below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context, sNotificationChannelId)
                            .setContentTitle(sNotificationChannelId)
                            .setContentText(sEventMessage)
                            .setSmallIcon(getNotificationIcon(context))
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[]{0, 1000, 500, 1000})
                            .setChannelId(sNotificationChannelId)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);
                    Notification notification = notificationbuilder.build();
                    notificationManager.notify(sNotificationChannelId.hashCode(), notification);
                } else {
                    NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context)
                            .setContentTitle(sNotificationChannelId)
                            .setContentText(sEventMessage)
                            .setSmallIcon(getNotificationIcon(context))
                            .setContentIntent(pendingIntent);
                    Notification notification = notificationbuilder.build();
                    // These bits, added after build, give the same auto-cancel, default sound and
                    // default vibration that the O branch sets through the builder.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notificationManager.notify(sNotificationChannelId.hashCode(), notification);
                }
            } catch (Exception e) {
                // Any failure while building or posting is only logged, so the broadcast ends
                // without a notification.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Looks for a drawable named app_icon first, then a mipmap of that name, and returns 0 when
     * neither exists.
     */
    int getNotificationIcon(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        if (id == 0) {
            id = res.getIdentifier("app_icon", "mipmap", context.getPackageName());
        }
        return id;
    }

}
