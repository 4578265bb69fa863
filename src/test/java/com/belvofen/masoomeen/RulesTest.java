/*
 * Checks the rules under the other tests, one at a time. It covers how AzanSettings.parse clamps
 * and filters page input, how nameOf names prayers, and what PrayerTimes computes for a day and
 * for the next enabled prayer. It also covers when AzanService.shouldSound lets the azan be heard
 * and how AssetRouter maps request paths to assets. Each test calls a static entry point directly,
 * with fixed coordinates, device states or an in-memory asset opener.
 */
package com.belvofen.masoomeen;

import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: settings, prayer times, when the azan may sound, asset routing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @Test public void parseClampsAndKeepsOnlyKnownValues() throws JSONException {
        // The offsets 45 and -50 are clamped to 30 and -30, and missing offsets become 0. The
        // empty name falls back to Fajr while 'Noon' is kept, and the unknown method falls back to
        // pk.
        AzanSettings s = AzanSettings.parse("{lat: 24.86, lng: 67.01, placeId: 'k', offsets: [45, -50, 5],"
                + " lang: 'rur', path: 'ur/azan/', names: ['', 'Noon'], method: 'nope'}");
        assertArrayEquals(new int[]{30, -30, 5, 0, 0}, s.offsets);
        assertEquals("rur", s.lang);
        assertEquals("ur/azan/", s.path);
        assertEquals("Fajr", s.names[0]);
        assertEquals("Noon", s.names[1]);
        assertEquals("pk", s.method);

        // An unsupported language becomes en, and a path with an unknown first segment is cut back
        // to azan/.
        s = AzanSettings.parse("{lat: 0, lng: 0, lang: 'fr', path: 'x/azan/'}");
        assertEquals("en", s.lang);
        assertEquals("azan/", s.path);
        // A latitude above 90, a missing latitude and a longitude below -180 each throw
        // JSONException.
        for (String bad : new String[]{"{lat: 91, lng: 0}", "{lng: 0}", "{lat: 0, lng: -181}"}) {
            try {
                AzanSettings.parse(bad);
                fail(bad);
            } catch (JSONException expected) {
                // no valid place
            }
        }
    }

    @Test public void nameOfJoinsPrayersThatAreOff() {
        AzanSettings s = new AzanSettings();
        // Isha is off by default, so it is named along with Maghrib. Turning Asr off joins it to
        // Zuhr, turning Isha on leaves Maghrib alone, and -1 names the test azan.
        assertEquals("Maghrib and Isha", s.nameOf(3));
        assertEquals("Zuhr", s.nameOf(1));
        s.on[2] = false;
        s.on[4] = true;
        assertEquals("Zuhr and Asr", s.nameOf(1));
        assertEquals("Maghrib", s.nameOf(3));
        assertEquals("Test", s.nameOf(-1));
    }

    @Test public void zuhrAtGreenwichIsTheSunsNoon() {
        // The sun crosses the Greenwich meridian at 11:43:34 UTC on 3 November 2024 (equation of
        // time +16 min 26 s); Zuhr is that minute, rounded up.
        long[] t = PrayerTimes.compute(2024, 11, 3, 51.48, 0, PrayerTimes.method("pk"), null);
        Calendar zuhr = Calendar.getInstance(UTC);
        zuhr.setTimeInMillis(t[PrayerTimes.ZUHR]);
        assertEquals(11, zuhr.get(Calendar.HOUR_OF_DAY));
        assertEquals(44, zuhr.get(Calendar.MINUTE));
        assertEquals(3, zuhr.get(Calendar.DAY_OF_MONTH));

        // Offsets of {0, -5}, shorter than five, move only Zuhr, 5 minutes or 300,000 ms earlier.
        long[] shifted = PrayerTimes.compute(2024, 11, 3, 51.48, 0, PrayerTimes.method("pk"), new int[]{0, -5});
        assertEquals(t[PrayerTimes.ZUHR] - 5 * 60_000, shifted[PrayerTimes.ZUHR]);
    }

    @Test public void fajrAndIshaAreLimitedWhereTheSunNeverSinksFarEnough() {
        double[] t = PrayerTimes.raw(2024, 6, 21, 60.17, 24.94, PrayerTimes.method("pk"));
        // Sunset falls after sunrise on the same day, so adding 24 h gives the night up to the
        // next sunrise.
        double night = t[PrayerTimes.SUNRISE] - t[PrayerTimes.SUNSET] + 24 * 3600_000.0;
        // At about 60° north in midsummer, Fajr must sit 18/60 of the night before sunrise and
        // Isha 14/60 after sunset, within 1 ms.
        assertEquals(t[PrayerTimes.SUNRISE] - 18.0 / 60 * night, t[PrayerTimes.FAJR], 1);
        assertEquals(t[PrayerTimes.SUNSET] + 14.0 / 60 * night, t[PrayerTimes.ISHA], 1);
    }

    @Test public void nextSkipsPrayersThatAreOffAndTheOneNow() {
        PrayerTimes.Method pk = PrayerTimes.method("pk");
        long[] day = PrayerTimes.compute(2024, 3, 20, 24.86, 67.01, pk, null);
        boolean[] fajrAndAsr = {true, false, true, false, false};
        // Starting exactly at Fajr skips Fajr itself, and Zuhr is off, so Asr (index 2) comes
        // next; with every flag off there is no next prayer and null is returned.
        long[] next = PrayerTimes.next(day[PrayerTimes.FAJR], 24.86, 67.01, pk, null, fajrAndAsr, UTC);
        assertEquals(2, next[0]);
        assertEquals(day[PrayerTimes.ASR], next[1]);
        assertNull(PrayerTimes.next(day[PrayerTimes.FAJR], 24.86, 67.01, pk, null, new boolean[5], UTC));
    }

    @Test public void theAzanSoundsOnlyWhenTheDeviceAllowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        AzanSettings s = new AzanSettings();
        // With default settings and a normal ringer mode, the azan sounds.
        assertTrue(AzanService.shouldSound(app, s, false));

        // A silent ringer blocks the azan unless the third argument is true or the silent setting
        // is on.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(AzanService.shouldSound(app, s, false));
        assertTrue(AzanService.shouldSound(app, s, true));
        s.silent = true;
        assertTrue(AzanService.shouldSound(app, s, false));

        s.silent = false;
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Priority-only interruption filtering blocks the azan the same way, and the third
        // argument again overrides it.
        notes.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertFalse(AzanService.shouldSound(app, s, false));
        assertTrue(AzanService.shouldSound(app, s, true));

        // During a call nothing sounds, even with the override.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertFalse(AzanService.shouldSound(app, s, true));
    }

    @Test public void assetRouterServesIndexesWithTypesAndRefusesEscapes() throws Exception {
        final List<String> opened = new ArrayList<>();
        final List<String> assets = Arrays.asList("www/ur/index.html", "www/style.css", "www/a.png");
        // The opener records every asset path asked for and throws FileNotFoundException for any
        // path not in the list.
        AssetRouter.Opener opener = path -> {
            opened.add(path);
            if (!assets.contains(path)) throw new FileNotFoundException(path);
            return new ByteArrayInputStream(new byte[0]);
        };
        // A directory path, with or without its trailing slash, opens that directory's index.html.
        assertEquals("www/ur/index.html", AssetRouter.route("/ur/", opener).asset);
        assertEquals("www/ur/index.html", AssetRouter.route("/ur", opener).asset);
        AssetRouter.Result css = AssetRouter.route("/style.css", opener);
        // The CSS response comes with utf-8, while the PNG response has no encoding.
        assertEquals("text/css", css.mime);
        assertEquals("utf-8", css.encoding);
        AssetRouter.Result png = AssetRouter.route("/a.png", opener);
        assertEquals("image/png", png.mime);
        assertNull(png.encoding);

        opened.clear();
        // A path that climbs out of www gets a 404, and only the 404 page is opened, so no file
        // outside www is tried.
        AssetRouter.Result escape = AssetRouter.route("/../shared_prefs/azan.xml", opener);
        assertEquals(404, escape.status);
        assertEquals("[www/404.html]", opened.toString());
    }
}
