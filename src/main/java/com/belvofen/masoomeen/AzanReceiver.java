/*
 * Handles the scheduler's alarm broadcasts, the stop broadcast from the notification, and any
 * other delivered action, which only rebuilds the schedule. An alarm starts playback when the
 * prayer index is 0 to 4 and switched on and the trigger time is fresh, then re-arms the schedule
 * and refreshes the audio.
 */
package com.belvofen.masoomeen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AzanReceiver extends BroadcastReceiver {

    static final String ACTION_STOP = "com.belvofen.masoomeen.action.AZAN_STOP";

    /* Alarms more than ten minutes late are skipped; the schedule is still
       rebuilt below. */
    private static final long LATE = 10L * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AzanScheduler.ACTION_ALARM.equals(action)) {
            int prayer = intent.getIntExtra(AzanScheduler.EXTRA_PRAYER, -1);
            long triggered = intent.getLongExtra(AzanScheduler.EXTRA_AT, 0);
            long now = System.currentTimeMillis();

            AzanSettings settings = AzanSettings.load(context);
            // Plays only from one minute before to ten minutes after the trigger time: for
            // 12:00:00, a receipt at 12:09:59 plays and one at 12:10:00 does not. A missing time
            // reads as 0 and is always too late.
            if (settings != null && settings.enabled && prayer >= 0 && prayer < 5
                    && settings.on[prayer]
                    && now - triggered < LATE
                    && triggered - now < 60 * 1000) {
                AzanService.start(context, settings, prayer, triggered);
            }
            /* Re-arm first and only then download. */
            AzanScheduler.schedule(context);
            if (settings != null && settings.enabled) {
                // The refresh is not forced, so the three-day wait applies.
                AzanAudio.refresh(context, false, null);
            }
        } else if (ACTION_STOP.equals(action)) {
            AzanService.stop(context);
        } else {
            AzanScheduler.schedule(context);
        }
    }
}
