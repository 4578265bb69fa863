/*
 * Builds the notifications shown while an azan plays and after it ends, all on one silent
 * high-importance channel that builder recreates before each use. The title joins the azan label
 * and the prayer name from settings, the text is the alarm time formatted in the settings
 * language, and a tap opens the app through the scheduler's intent. playing returns an ongoing
 * notification whose swipe and close button both send the stop broadcast to the receiver. done
 * posts a dismissible one under a fixed ID.
 */
package com.belvofen.masoomeen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class AzanNotify {

    static final String CHANNEL = "azan";
    static final int PLAYING_ID = 1407;
    static final int DONE_ID = 1408;

    private static final int GOLD = 0xFFC9A24D;

    private AzanNotify() {}

    /* One silent channel for everything posted here; the azan sound is not
       played through the channel. */
    static void channel(Context context) {
        // Channels exist only from API 26 on; earlier versions rely on the builder priority
        // instead.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.azan_channel),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.azan_channel_desc));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // For an ID that already exists this keeps the user's choices, so repeating it before
        // every notification does not reset them.
        manager.createNotificationChannel(channel);
    }

    /* Notifications can be turned off for the whole app, or just this
       channel can be blocked while the rest work. */
    static boolean allowed(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // A channel that has not been created yet comes back as null and counts as allowed.
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }
        return true;
    }

    static String time(Context context, AzanSettings settings, long at) {
        // Follows the device's 12/24-hour setting, and the locale sets the digits and the AM/PM
        // wording. For example, 18:05 in English 12-hour form gives "6:05 PM".
        boolean h24 = DateFormat.is24HourFormat(context);
        Locale locale;
        if ("ur".equals(settings.lang)) {
            locale = new Locale("ur", "PK");
        } else if ("ar".equals(settings.lang)) {
            locale = new Locale("ar");
        } else {
            locale = Locale.ENGLISH;
        }
        return new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", locale).format(new Date(at));
    }

    private static Notification.Builder builder(Context context, AzanSettings settings,
            int prayer, long at) {
        // Creating the channel here ensures it exists before any notification is posted to it.
        channel(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = legacyBuilder(context);
        }
        builder.setSmallIcon(R.drawable.ic_stat_azan)
                .setContentTitle(settings.azan + " \u00b7 " + settings.nameOf(prayer))
                .setContentText(time(context, settings, at))
                .setWhen(at)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(GOLD)
                .setContentIntent(AzanScheduler.openIntent(context, settings));
        return builder;
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder legacyBuilder(Context context) {
        /* The channel does the work on newer phones; older ones get priority. */
        return new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
    }

    private static PendingIntent stopIntent(Context context) {
        Intent intent = new Intent(context, AzanReceiver.class);
        intent.setAction(AzanReceiver.ACTION_STOP);
        // Request code 2 with FLAG_UPDATE_CURRENT gives one shared stop PendingIntent, and
        // FLAG_IMMUTABLE prevents whoever fires it from changing its intent.
        return PendingIntent.getBroadcast(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only builds the notification; posting it is left to the caller.
     */
    static Notification playing(Context context, AzanSettings settings, int prayer, long at) {
        PendingIntent stop = stopIntent(context);
        Notification.Builder builder = builder(context, settings, prayer, at)
                .setOngoing(true)                      /* swipe cannot clear it */
                .setDeleteIntent(stop)                 /* ... but it can stop the azan */
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(context, R.drawable.ic_stat_azan),
                        settings.close, stop).build());
        return builder.build();
    }

    static void done(Context context, AzanSettings settings, int prayer, long at) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder = builder(context, settings, prayer, at)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
        // Reusing DONE_ID replaces the previous finished notice instead of stacking a new one, and
        // setOnlyAlertOnce keeps the replacement from alerting again.
        manager.notify(DONE_ID, builder.build());
    }
}
