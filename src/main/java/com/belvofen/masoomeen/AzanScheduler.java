/*
 * Loads the saved settings, asks PrayerTimes for the next enabled prayer after now, and arms one
 * broadcast alarm to AzanReceiver for it. If settings are missing, disabled or have no valid
 * place, it cancels that alarm instead. The alarm PendingIntent always uses request code 1 with
 * FLAG_UPDATE_CURRENT, so each call replaces the previous alarm rather than adding another. The
 * chosen time and prayer index are also written to the "azan" preferences under next_at and
 * next_prayer, and removed when nothing is scheduled.
 */
package com.belvofen.masoomeen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.TimeZone;

/**
 * Schedules the next prayer alarm. One alarm at a time, computed from the
 * saved settings.
 */
final class AzanScheduler {
    static final String ACTION_ALARM = "com.belvofen.masoomeen.action.AZAN_ALARM";
    static final String EXTRA_PRAYER = "prayer";
    static final String EXTRA_AT = "at";
    static final String NEXT_AT = "next_at";
    static final String NEXT_PRAYER = "next_prayer";

    private AzanScheduler() {}

    /** Computes and arms the next alarm. Returns {prayer, time}, or null when nothing is scheduled. */
    static long[] schedule(Context context) {
        AzanSettings s = AzanSettings.load(context);
        // next is {prayer index, epoch millis}. A null, disabled or placeless setting
        // short-circuits to null before PrayerTimes is called, so s is non-null whenever next is.
        long[] next = s == null || !s.enabled || !s.hasPlace() ? null
                : PrayerTimes.next(System.currentTimeMillis(), s.lat, s.lng, PrayerTimes.method(s.method),
                        s.offsets, s.on, TimeZone.getDefault());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built even when next is null so cancel can match the armed alarm: PendingIntent matching
        // ignores extras, and action, component and request code are the same.
        PendingIntent pi = alarmIntent(context, next);
        if (next == null) {
            if (am != null) am.cancel(pi);
            AzanSettings.prefs(context).edit().remove(NEXT_AT).remove(NEXT_PRAYER).apply();
            return null;
        }
        if (am != null) {
            if (canExact(am)) {
                // With the exact-alarm grant, the alarm-clock API fires on time even in Doze and
                // puts openIntent behind the system alarm indicator.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(next[1], openIntent(context, s)), pi);
            } else {
                // Without the grant, falls back to a non-exact alarm that may still fire in Doze
                // but can be delayed.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next[1], pi);
            }
        }
        AzanSettings.prefs(context).edit().putLong(NEXT_AT, next[1]).putInt(NEXT_PRAYER, (int) next[0]).apply();
        return next;
    }

    /** Exact alarms need a user grant on Android 12+. */
    static boolean canExact(AlarmManager am) {
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
    }

    static boolean canExact(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, reports true so callers do not treat exact alarms as blocked.
        return am == null || canExact(am);
    }

    private static PendingIntent alarmIntent(Context context, long[] next) {
        Intent i = new Intent(context, AzanReceiver.class);
        i.setAction(ACTION_ALARM);
        if (next != null) {
            i.putExtra(EXTRA_PRAYER, (int) next[0]);
            i.putExtra(EXTRA_AT, next[1]);
        }
        // Request code 1 plus FLAG_UPDATE_CURRENT gives one reusable slot, so new extras overwrite
        // the old ones.
        return PendingIntent.getBroadcast(context, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Shown by the alarm-clock indicator: opens the Azan section. */
    static PendingIntent openIntent(Context context, AzanSettings s) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_PATH, s == null ? "azan/" : s.path);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 3 keeps this activity intent apart from the alarm broadcast slot.
        return PendingIntent.getActivity(context, 3, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
