/*
 * Schedules a reminder with AlarmManager and shows it when the alarm fires this receiver.
 * scheduleNotification packs the channel, text, title and icon into the broadcast's extras, and
 * onReceive reads them back and posts the notification. Each channel's ordinal serves as both the
 * alarm's request code and the notification id. So one channel has at most one pending alarm and
 * one shown notification, and clearNotification removes the shown one.
 */
package dranozo.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the SDK's reminders: an alarm set by scheduleNotification fires this receiver, which
 * shows the notification.
 */
public class GCBroadcastReceiver extends BroadcastReceiver {
    public enum NotificationChannelId {
        DailyTokens
    }

    public static void scheduleNotification(Activity activity, NotificationChannelId channel, String content, String title, int iconRes, long delayMs) {
        Intent intent = new Intent(activity, GCBroadcastReceiver.class)
                .putExtra("channel", channel.name())
                .putExtra("content", content)
                .putExtra("title", title)
                .putExtra("icon", iconRes);
        // FLAG_UPDATE_CURRENT with the channel's request code reuses the same PendingIntent with
        // the new extras, so scheduling a channel again replaces its earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(activity, channel.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time that wakes the device; a delayMs of 3600000 fires about an hour from
        // now.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pending);
    }

    public static void clearNotification(Activity activity, NotificationChannelId channel) {
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(channel.ordinal());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationChannelId channel = NotificationChannelId.valueOf(intent.getStringExtra("channel"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created on every delivery; the channel's id is its enum name, so repeats keep a single
        // channel.
        manager.createNotificationChannel(new NotificationChannel(channel.name(), channel.name(), NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context, channel.name())
                .setSmallIcon(intent.getIntExtra("icon", R.drawable.logomark))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setAutoCancel(true);
        // Without a launch intent for this package, the notification shows but opens nothing when
        // tapped.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(channel.ordinal(), builder.build());
    }
}
