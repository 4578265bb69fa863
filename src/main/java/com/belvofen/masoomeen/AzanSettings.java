/*
 * Holds the prayer-time settings with their defaults and converts them to and from a JSON string
 * stored under "settings" in the "azan" preferences. parse validates as it reads. Coordinates out
 * of range reject the whole document, strings are trimmed and cut to fixed lengths, offsets are
 * clamped, and language and path fall back to defaults. Blank names keep their defaults. load
 * returns null for no saved string or any parse failure, so callers treat a corrupt save as no
 * settings. toJson writes every field plus a "v" marker of 1, which parse does not read.
 */
package com.belvofen.masoomeen;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The prayer-times settings: place, method, per-prayer adjustments and
 * audio choice. Stored as a JSON string in the "azan" shared preferences
 * under "settings".
 */
final class AzanSettings {
    static final String PREFS = "azan";
    private static final String KEY = "settings";

    boolean enabled;
    /**
     * NaN fails every range comparison, so hasPlace stays false until real coordinates are set.
     */
    double lat = Double.NaN;
    double lng = Double.NaN;
    String placeId = "", place = "", tz = "", near = "";
    String method = "pk";
    /**
     * Minute adjustments per prayer, indexed Fajr, Zuhr, Asr, Maghrib, Isha; parse limits each to
     * -30..30.
     */
    final int[] offsets = {0, 0, 0, 0, 0};
    /**
     * Which of the five prayers sound, in the same order; Isha starts off.
     */
    final boolean[] on = {true, true, true, true, false};
    boolean silent;
    String lang = "en";
    String path = "azan/";
    /** Index 0-4 fard prayers, 5 Zuhr+Asr, 6 Maghrib+Isha, 7 the test. */
    final String[] names = {"Fajr", "Zuhr", "Asr", "Maghrib", "Isha",
            "Zuhr and Asr", "Maghrib and Isha", "Test"};
    String azan = "Azan";
    String close = "Close";

    boolean hasPlace() {
        // An empty placeId, or NaN coordinates, which fail every comparison, gives false.
        return placeId.length() > 0 && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /** Display name for a prayer index; Zuhr and Maghrib take the combined
     *  name when Asr or Isha is off. */
    String nameOf(int prayer) {
        // Any index outside 0-4, such as -1 for a test, gives the Test name.
        if (prayer < 0 || prayer > 4) return names[7];
        // For example, prayer 1 with Asr off shows "Zuhr and Asr".
        if (prayer == 1 && !on[2]) return names[5];
        if (prayer == 3 && !on[4]) return names[6];
        return names[prayer];
    }

    private static String clip(String v, int max) {
        if (v == null) return "";
        v = v.trim();
        // For example, max 40 and a 50-character trimmed value keeps the first 40 characters.
        return v.length() > max ? v.substring(0, max) : v;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static AzanSettings parse(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AzanSettings s = new AzanSettings();
        s.enabled = o.optBoolean("enabled", false);
        s.lat = o.optDouble("lat", Double.NaN);
        s.lng = o.optDouble("lng", Double.NaN);
        // Written as a negated range check so a missing lat or lng, read as NaN, also throws.
        if (!(s.lat >= -90 && s.lat <= 90 && s.lng >= -180 && s.lng <= 180)) {
            throw new JSONException("no valid place");
        }
        s.placeId = clip(o.optString("placeId", ""), 40);
        s.place = clip(o.optString("place", ""), 80);
        s.tz = clip(o.optString("tz", ""), 60);
        s.near = clip(o.optString("near", ""), 40);
        // Stores the key of whatever method PrayerTimes.method resolves the saved text to.
        s.method = PrayerTimes.method(o.optString("method", "pk")).key;
        JSONArray a = o.optJSONArray("offsets");
        JSONArray b = o.optJSONArray("on");
        for (int i = 0; i < 5; i++) {
            // A missing array or entry gives 0. Out-of-range values are clamped, so 45 becomes 30
            // and -50 becomes -30.
            s.offsets[i] = a == null ? 0 : clamp(a.optInt(i, 0), -30, 30);
            // A missing array or entry keeps the default on/off value.
            if (b != null) s.on[i] = b.optBoolean(i, s.on[i]);
        }
        s.silent = o.optBoolean("silent", false);
        String lang = o.optString("lang", "en");
        // Only ur, rur and ar are kept; anything else becomes en.
        s.lang = lang.equals("ur") || lang.equals("rur") || lang.equals("ar") ? lang : "en";
        String path = o.optString("path", "azan/");
        // matches tests the whole string, so only azan/, ur/azan/, ar/azan/ and roman-urdu/azan/
        // are accepted.
        s.path = path.matches("(ur/|ar/|roman-urdu/)?azan/") ? path : "azan/";
        JSONArray n = o.optJSONArray("names");
        for (int i = 0; i < s.names.length; i++) {
            // Reads up to eight names of at most 60 characters each; missing or blank ones keep
            // the defaults.
            String name = n == null ? "" : clip(n.optString(i, ""), 60);
            if (name.length() > 0) s.names[i] = name;
        }
        String azan = clip(o.optString("azan", ""), 40);
        String close = clip(o.optString("close", ""), 40);
        if (azan.length() > 0) s.azan = azan;
        if (close.length() > 0) s.close = close;
        return s;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Version marker; parse ignores it.
        o.put("v", 1);
        o.put("enabled", enabled);
        o.put("lat", lat);
        o.put("lng", lng);
        o.put("placeId", placeId);
        o.put("place", place);
        o.put("tz", tz);
        o.put("near", near);
        o.put("method", method);
        JSONArray a = new JSONArray();
        JSONArray b = new JSONArray();
        for (int i = 0; i < 5; i++) {
            a.put(offsets[i]);
            b.put(on[i]);
        }
        o.put("offsets", a);
        o.put("on", b);
        o.put("silent", silent);
        o.put("lang", lang);
        o.put("path", path);
        JSONArray n = new JSONArray();
        for (String name : names) n.put(name);
        o.put("names", n);
        o.put("azan", azan);
        o.put("close", close);
        return o;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads saved settings, or null when nothing valid is saved yet. */
    static AzanSettings load(Context context) {
        // null when nothing has been saved yet.
        String json = prefs(context).getString(KEY, null);
        if (json == null) return null;
        try {
            return parse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * apply writes asynchronously. A JSONException from toJson propagates before anything is
     * stored.
     */
    void save(Context context) throws JSONException {
        prefs(context).edit().putString(KEY, toJson().toString()).apply();
    }
}
