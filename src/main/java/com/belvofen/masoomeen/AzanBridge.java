/*
 * Exposes azan controls to the page's JavaScript. azanState reports the stored settings plus
 * notification, exact-alarm, audio, next-alarm and playback status as one JSON string, and the
 * other methods save settings, start or stop playback, or fetch the audio. Work on the activity's
 * UI is posted to the UI thread, and background downloads report back through the changed
 * callback, which asks the activity to notify the page.
 */
package com.belvofen.masoomeen;

import android.webkit.JavascriptInterface;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

final class AzanBridge {

    private final MainActivity activity;
    private final Runnable changed;

    AzanBridge(MainActivity activity) {
        this.activity = activity;
        // This callback is passed to downloads, so it runs on the download thread once a download
        // attempt ends.
        this.changed = new Runnable() {
            public void run() {
                activity.notifyPage();
            }
        };
    }

    @JavascriptInterface
    public String azanState() {
        try {
            JSONObject result = new JSONObject();
            AzanSettings saved = AzanSettings.load(activity);
            result.put("settings", saved == null ? JSONObject.NULL : saved.toJson());

            JSONObject status = new JSONObject();
            status.put("notify", AzanNotify.allowed(activity));
            status.put("exact", AzanScheduler.canExact(activity));

            JSONObject audio = new JSONObject();
            File file = AzanAudio.file(activity);
            // An active download is reported first, even when a file is already present.
            String state = AzanAudio.downloading ? "downloading"
                    : (file.isFile() && file.length() > 0) ? "ok" : "missing";
            audio.put("state", state);
            audio.put("bytes", file.isFile() ? file.length() : 0L);
            audio.put("error", AzanAudio.error(activity));
            status.put("audio", audio);

            long at = AzanSettings.prefs(activity).getLong(AzanScheduler.NEXT_AT, 0);
            // The next alarm is reported only while azan is enabled and the stored time is still
            // ahead; a past time or zero gives null.
            if (saved != null && saved.enabled && at > System.currentTimeMillis()) {
                JSONObject next = new JSONObject();
                next.put("i", AzanSettings.prefs(activity).getInt(AzanScheduler.NEXT_PRAYER, 0));
                next.put("at", at);
                status.put("next", next);
            } else {
                status.put("next", JSONObject.NULL);
            }
            status.put("playing", AzanService.playing);
            result.put("status", status);
            return result.toString();
        } catch (JSONException impossible) {
            return "{}";
        }
    }

    @JavascriptInterface
    public String azanSave(String json) {
        try {
            // Malformed JSON skips saving, scheduling and the download, but the current state is
            // still returned.
            AzanSettings settings = AzanSettings.parse(json);
            settings.save(activity);
            AzanScheduler.schedule(activity);
            if (settings.enabled) {
                AzanAudio.refresh(activity, false, changed);
            }
        } catch (JSONException ignored) {
        }
        return azanState();
    }

    @JavascriptInterface
    public void azanAskNotifications() {
        // JavaScript interface methods are not called on the UI thread, so the activity work is
        // posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.askNotifications();
            }
        });
    }

    @JavascriptInterface
    public void azanOpenAlarmSettings() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.openAlarmSettings();
            }
        });
    }

    @JavascriptInterface
    public void azanTest(String json) {
        AzanSettings settings;
        try {
            // If the JSON cannot be parsed, the test plays with the stored settings, or with
            // defaults if none were saved, and nothing is saved.
            settings = AzanSettings.parse(json);
            settings.save(activity);
            AzanScheduler.schedule(activity);
        } catch (JSONException bad) {
            settings = AzanSettings.load(activity);
            if (settings == null) {
                settings = new AzanSettings();
            }
        }
        // Prayer index -1 marks a test; the receiver passes only 0 to 4.
        AzanService.start(activity, settings, -1, System.currentTimeMillis());
        if (!AzanAudio.file(activity).isFile()) {
            AzanAudio.refresh(activity, false, changed);
        }
    }

    @JavascriptInterface
    public void azanStop() {
        AzanService.stop(activity);
    }

    @JavascriptInterface
    public void azanDownload() {
        // This call is forced, so the three-day wait and the conditional headers are skipped.
        AzanAudio.refresh(activity, true, changed);
    }
}
