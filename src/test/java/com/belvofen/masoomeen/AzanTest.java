/*
 * Drives the azan feature from the page bridge down to alarms, the playing AzanService and its
 * notifications. Tests save settings through the bridge and compare the alarm in Robolectric's
 * AlarmManager with PrayerTimes.next computed the same way. They fire that alarm or broadcast to
 * AzanReceiver, then pick up the queued service intent with startedService and run it by hand.
 * MediaPlayer plays only sources registered through playable, for one second each. The static
 * AzanService.playing flag tells whether audio is running.
 */
package com.belvofen.masoomeen;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The azan: settings from the page, alarms, the playing service and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class AzanTest {
    /**
     * KARACHI is relaxed JSON as the page sends it, with unquoted keys and single-quoted strings,
     * and it has no on flags.
     */
    static final String KARACHI = "{enabled: true, lat: 24.86, lng: 67.01, placeId: '24.86,67.01', place: 'Karachi'}";
    /**
     * These are the on flags a save of KARACHI is expected to use: each of the first four prayers
     * on, the last off.
     */
    private static final boolean[] DEFAULT_ON = {true, true, true, true, false};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);

    @Before public void setUp() {
        // No download leaves this machine: nothing listens on the discard port.
        AzanAudio.URLS[0] = AzanAudio.URLS[1] = "http://127.0.0.1:9/azan.mp3";
    }

    private static AzanBridge bridge() {
        MainActivity a = AppTest.launch(null).get();
        return (AzanBridge) shadowOf(AppRun.webOf(a)).getJavascriptInterface("MasoomeenApp");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets MediaPlayer play uri for a second. */
    private void playable(Uri uri) {
        // MediaInfo(1000, 0) gives a one-second duration and no preparation delay, so playback
        // ends after 1000 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private ServiceController<AzanService> startedService(int prayer) {
        // This takes the next service start the app queued and checks its prayer index; -9 marks a
        // missing extra.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(prayer, start.getIntExtra(AzanService.EXTRA_PRAYER, -9));
        // Robolectric does not run a started service by itself, so the intent is replayed: create,
        // then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(AzanService.class, start).create().startCommand(0, 1);
    }

    private ServiceController<AzanService> playTest() {
        // The test play uses the default notification sound, which must be registered as playable,
        // and it carries prayer index -1.
        playable(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        bridge().azanTest(KARACHI);
        ServiceController<AzanService> service = startedService(-1);
        assertTrue(AzanService.playing);
        return service;
    }

    @Test public void savingArmsTheNextAzanAndTheStateShowsIt() throws Exception {
        AzanBridge bridge = bridge();
        long before = System.currentTimeMillis();
        JSONObject state = new JSONObject(bridge.azanSave(KARACHI));
        // This is the expected alarm: the same next-prayer search from just before the save, with
        // method pk, no offsets and DEFAULT_ON. Element 0 is the prayer index and element 1 its
        // time.
        long[] next = PrayerTimes.next(before, 24.86, 67.01, PrayerTimes.method("pk"), new int[5],
                DEFAULT_ON, TimeZone.getDefault());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(next[1], alarm.triggerAtTime);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AzanScheduler.ACTION_ALARM, fire.getAction());
        assertEquals(next[0], fire.getIntExtra(AzanScheduler.EXTRA_PRAYER, -1));
        assertEquals("Karachi", state.getJSONObject("settings").getString("place"));
        JSONObject shown = state.getJSONObject("status").getJSONObject("next");
        assertEquals(next[0], shown.getInt("i"));
        assertEquals(next[1], shown.getLong("at"));

        // Settings without a valid position are rejected, and the saved Karachi settings stay in
        // effect.
        state = new JSONObject(bridge.azanSave("{enabled: true, place: 'Nowhere'}"));
        assertEquals("Karachi", state.getJSONObject("settings").getString("place"));
    }

    @Test public void testPlaysNowWithACloseActionAndStopEndsIt() {
        ServiceController<AzanService> service = playTest();
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        // The service runs in the foreground under the playing notification's id.
        assertEquals(AzanNotify.PLAYING_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Azan \u00b7 Test", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Close", playing.actions[0].title.toString());

        bridge().azanStop();
        // A stop from the page stops the service, and destroy then clears the static playing flag.
        assertEquals(AzanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(AzanService.playing);
    }

    @Test public void theCloseActionStopsTheAzan() throws Exception {
        ServiceController<AzanService> service = playTest();
        // Sending the Close action's PendingIntent acts as a tap would.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Stopping also removes the playing notification.
        assertNull(shadowOf(notes).getNotification(AzanNotify.PLAYING_ID));
    }

    @Test public void theArmedAlarmPlaysTheAzanAndArmsTheNext() throws Exception {
        // A longitude whose Zuhr comes within the minute, so that its alarm is in time now.
        long now = System.currentTimeMillis();
        boolean[] zuhr = {false, true, false, false, false};
        double lng = -180;
        long[] next;
        // The loop steps the longitude by 0.02° from -180 until the next Zuhr is at most 61 s
        // away. One degree is 240 s of solar time, so each step moves noon by only 4.8 s and
        // cannot jump past the window.
        do {
            lng += 0.02;
            next = PrayerTimes.next(now, 0, lng, PrayerTimes.method("pk"), new int[5], zuhr, TimeZone.getDefault());
        } while (next[1] - now > 61_000 && lng < 180);
        // The test waits until at most 55 s remain before that Zuhr, so the alarm fired below is
        // close to its time.
        long early = next[1] - System.currentTimeMillis() - 55_000;
        if (early > 0) Thread.sleep(early);
        bridge().azanSave("{enabled: true, lat: 0, lng: " + lng + ", placeId: 'x', on: [false, true, false, false, false]}");
        File file = AzanAudio.file(app);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the ID3 header is written, and playback works because playable registers the
            // file's URI.
            out.write(new byte[]{'I', 'D', '3'});
        }
        playable(Uri.fromFile(file));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(next[1], alarm.triggerAtTime);
        // Firing runs the receiver with the alarm's intent; it must start the service for Zuhr
        // (index 1) and arm the next alarm.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        ServiceController<AzanService> service = startedService(1);
        assertTrue(AzanService.playing);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Two seconds outlast the one-second media, so on completion the service stops itself and
        // posts the done notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AzanService.playing);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Notification done = shadowOf(notes).getNotification(AzanNotify.DONE_ID);
        // Asr is off in this save, so the title joins it to Zuhr, as nameOf does.
        assertEquals("Azan \u00b7 Zuhr and Asr", done.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void anAlarmForAPrayerTurnedOffOrTooLateDoesNotPlay() throws Exception {
        AzanSettings.parse(KARACHI).save(app);
        long now = System.currentTimeMillis();
        // Index 4 is off in KARACHI's default flags.
        Intent isha = new Intent(app, AzanReceiver.class).setAction(AzanScheduler.ACTION_ALARM)
                .putExtra(AzanScheduler.EXTRA_PRAYER, 4).putExtra(AzanScheduler.EXTRA_AT, now);
        // This Fajr alarm was due 11 minutes ago, too late to play.
        Intent late = new Intent(app, AzanReceiver.class).setAction(AzanScheduler.ACTION_ALARM)
                .putExtra(AzanScheduler.EXTRA_PRAYER, 0).putExtra(AzanScheduler.EXTRA_AT, now - 11 * 60_000);
        app.sendBroadcast(isha);
        app.sendBroadcast(late);
        idle();
        // Neither broadcast starts the service, yet an alarm is still armed.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test public void bootArmsTheAlarmAgain() throws Exception {
        AzanSettings.parse(KARACHI).save(app);
        // Saving through save alone arms no alarm; here only the boot broadcast does.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
