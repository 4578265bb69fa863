/*
 * Plays the prayer azan as a foreground media service. start checks call state, ringer mode and Do
 * Not Disturb; if sound is allowed it takes a static partial wake lock and starts the service with
 * the prayer and time. If sound is not allowed, or the start fails, it only posts the done
 * notification. onStartCommand enters the foreground, plays the saved azan file or falls back to
 * the default notification tone, and arms an 8-minute timeout. Completion, a player error, the
 * timeout or a double play failure all go through finish, which drops player and focus, leaves the
 * foreground, posts the done notification for a real prayer, stops the service and releases the
 * lock.
 */
package com.belvofen.masoomeen;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the prayer azan as a media foreground service so it keeps playing
 * with the screen off and stops on its own. The 8-minute cap is a safety
 * net in case no stop ever arrives.
 */
public final class AzanService extends Service {
    static final String ACTION_PLAY = "com.belvofen.masoomeen.action.AZAN_PLAY";
    static final String EXTRA_PRAYER = "prayer";
    static final String EXTRA_AT = "at";

    /**
     * Set true just before playback is attempted and false in finish and onDestroy. It is volatile
     * so reads from other threads see the latest value.
     */
    static volatile boolean playing;

    /**
     * 8 × 60 × 1000 = 480,000 ms.
     */
    private static final long MAX_PLAY = 8 * 60 * 1000L;
    /**
     * Static so the lock taken in start, before any service instance exists, can be released by
     * the instance in finish or onDestroy. The synchronized acquire and release guard it with the
     * class lock.
     */
    private static PowerManager.WakeLock wake;

    private MediaPlayer player;
    private AudioFocusRequest focus;
    private Handler handler;
    private Runnable timeout;
    private AzanSettings settings;
    private int prayer;
    private long at;

    /** Starts the playing service, or only posts the done notification
     *  when sound is not allowed right now. */
    static void start(Context context, AzanSettings settings, int prayer, long at) {
        // A negative prayer index marks a test, which skips the ringer and Do Not Disturb checks.
        if (!shouldSound(context, settings, prayer < 0)) {
            AzanNotify.done(context, settings, prayer, at);
            return;
        }
        // Taken before the start request so the device stays awake until the service reaches
        // onStartCommand.
        acquire(context);
        Intent i = new Intent(context, AzanService.class);
        i.setAction(ACTION_PLAY);
        i.putExtra(EXTRA_PRAYER, prayer);
        i.putExtra(EXTRA_AT, at);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (RuntimeException e) {
            release();
            AzanNotify.done(context, settings, prayer, at);
        }
    }

    /**
     * stopService leads to onDestroy, which frees the player and wake lock but, unlike finish,
     * posts no done notification.
     */
    static void stop(Context context) {
        context.stopService(new Intent(context, AzanService.class));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(AzanNotify.PLAYING_ID);
    }

    /** Never sounds during a call. Unless it is a test or the settings allow
     *  sounding in silent mode, a ringer that is not normal or an active
     *  Do Not Disturb keeps it quiet. */
    static boolean shouldSound(Context context, AzanSettings settings, boolean test) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int mode = am.getMode();
            if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) return false;
        }
        // rung is true only for a real prayer with silent off, and only then do ringer mode and Do
        // Not Disturb count. For example, vibrate mode blocks a real prayer but a test still
        // sounds.
        boolean rung = !test && !settings.silent;
        if (rung && am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return false;
        if (rung) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Filters above ALL (priority, none, alarms) mean Do Not Disturb is on. UNKNOWN is 0,
            // below ALL, so it does not block.
            if (nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) {
                return false;
            }
        }
        return true;
    }

    private static synchronized void acquire(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        if (wake == null) {
            // Not reference counted, so a second acquire only resets the timeout and one release
            // frees the lock.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "masoomeen:azan");
            wake.setReferenceCounted(false);
        }
        // Times out after 540,000 ms, one minute past the playback cap, in case finish never runs.
        wake.acquire(MAX_PLAY + 60_000L);
    }

    private static synchronized void release() {
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Created once and reused so removeCallbacks can cancel a pending timeout by identity.
        timeout = new Runnable() {
            @Override public void run() { finish(true); }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start without the play action just ends quietly, with no done notification.
        if (intent == null || !ACTION_PLAY.equals(intent.getAction())) {
            finish(false);
            return START_NOT_STICKY;
        }
        AzanSettings s = AzanSettings.load(this);
        // Missing or invalid saved settings still yield defaults, so the notifications have names
        // and button text.
        settings = s == null ? new AzanSettings() : s;
        prayer = intent.getIntExtra(EXTRA_PRAYER, -1);
        at = intent.getLongExtra(EXTRA_AT, System.currentTimeMillis());
        // startForeground must follow startForegroundService promptly. From API 29 the media
        // playback type is passed as well.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(AzanNotify.PLAYING_ID, AzanNotify.playing(this, settings, prayer, at),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(AzanNotify.PLAYING_ID, AzanNotify.playing(this, settings, prayer, at));
        }
        // A second azan over a half-played one replaces it and restarts
        // the safety timeout instead of stacking audio.
        stopPlayer();
        playing = true;
        handler.removeCallbacks(timeout);
        // Arms the 8-minute cap before playback, so it also covers a player that never completes.
        handler.postDelayed(timeout, MAX_PLAY);
        boolean ok = false;
        File file = AzanAudio.file(this);
        // A zero-length file counts as absent and goes straight to the fallback tone.
        if (file.isFile() && file.length() > 0) {
            ok = play(Uri.fromFile(file));
        }
        if (!ok) {
            // No azan file or it refused to play: fall back to the default
            // notification tone. Only a double failure finishes now.
            ok = play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // Both sources failed; finish(true) still posts the done notification for a real prayer.
        if (!ok) finish(true);
        return START_NOT_STICKY;
    }

    private boolean play(Uri uri) {
        if (uri == null) return false;
        // USAGE_ALARM routes the sound through the alarm stream, so it follows alarm volume.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(attrs);
            // The player holds its own partial wake lock while it plays.
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(this, uri);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { finish(true); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    finish(true);
                    return true;
                }
            });
            // Synchronous prepare. Any IOException or runtime error releases this player and
            // returns false, so the caller can try the fallback.
            mp.prepare();
            // Focus is requested only after prepare succeeds. Its result is not checked, so
            // playback starts even if focus is denied.
            requestFocus(attrs);
            mp.start();
            // player is set only after start succeeds, so stopPlayer never sees a half-built
            // player.
            player = mp;
            return true;
        } catch (IOException | RuntimeException e) {
            mp.release();
            return false;
        }
    }

    private void requestFocus(AudioAttributes attrs) {
        // Transient focus so other audio yields while the azan plays.
        if (Build.VERSION.SDK_INT < 26) return;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build();
        am.requestAudioFocus(focus);
    }

    private void stopPlayer() {
        // The field is cleared before stopping, so a reentrant finish finds nothing to release
        // twice.
        MediaPlayer p = player;
        player = null;
        if (p != null) {
            try {
                // stop can throw in some player states; the exception is swallowed so release
                // still runs.
                p.stop();
            } catch (RuntimeException ignore) {
            }
            p.release();
        }
        if (focus != null && Build.VERSION.SDK_INT >= 26) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    /** Ends playback. With withChime set, posts the done notification for a
     *  real prayer; a plain stop just leaves. */
    private void finish(boolean withChime) {
        // Reached from completion, error, timeout or a failed play. Removing the timeout first
        // keeps it from firing a second finish after a normal end.
        handler.removeCallbacks(timeout);
        stopPlayer();
        playing = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // prayer >= 0 keeps tests from posting a done notification.
        if (withChime && settings != null && prayer >= 0) {
            AzanNotify.done(this, settings, prayer, at);
        }
        stopSelf();
        // The lock taken in start is released last, after playback and the service have been told
        // to stop.
        release();
    }

    @Override
    public void onDestroy() {
        // Reached on stopService as well as after finish; it cleans up the same state without
        // notifying.
        if (handler != null) handler.removeCallbacks(timeout);
        stopPlayer();
        playing = false;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
