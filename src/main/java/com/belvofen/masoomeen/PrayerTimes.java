package com.belvofen.masoomeen;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Prayer times, computed on the phone from the sun's position (Julian day, declination,
 * equation of time), rounded to the minute.
 */
final class PrayerTimes {
    private PrayerTimes() {}

    /** Slots of a computed day. AZAN lists the slots that have an azan, in offset order. */
    static final int FAJR = 0, SUNRISE = 1, ZUHR = 2, ASR = 3, SUNSET = 4, MAGHRIB = 5, ISHA = 6, MIDNIGHT = 7;
    /**
     * The AZAN order sets the index used by offsets, by enabled and by the index that next()
     * returns. Reordering it shifts all three.
     */
    static final int[] AZAN = {FAJR, ZUHR, ASR, MAGHRIB, ISHA};

    /** Per-method angles. */
    static final class Method {
        final String key; final double fajr, maghrib, isha;
        Method(String k, double f, double m, double i) { key = k; fajr = f; maghrib = m; isha = i; }
    }
    static final Method[] METHODS = new Method[] {
        new Method("pk",     18.0, 4.5, 14.0),
        new Method("qum",    16.0, 4.0, 14.0),
        new Method("tehran", 17.7, 4.5, 14.0),
    };
    static Method method(String key) {
        for (Method m : METHODS) if (m.key.equals(key)) return m;
        // A null or unknown key falls back to the first method, "pk".
        return METHODS[0];
    }

    // ── degree trig ──────────────────────────────────────────────────
    private static final double DEG = Math.PI / 180.0;
    private static double sin(double d) { return Math.sin(d * DEG); }
    private static double cos(double d) { return Math.cos(d * DEG); }
    private static double tan(double d) { return Math.tan(d * DEG); }
    private static double arcsin(double x) { return Math.asin(x) / DEG; }
    private static double arccos(double x) { return Math.acos(x) / DEG; }
    private static double arctan2(double y, double x) { return Math.atan2(y, x) / DEG; }
    private static double arccot(double x) { return Math.atan(1.0 / x) / DEG; }
    /**
     * Wraps into [0, b). For example, fix(-30, 360) = 330 and fix(25, 24) = 1.
     */
    private static double fix(double a, double b) { a = a - b * Math.floor(a / b); return a < 0 ? a + b : a; }
    private static double fixAngle(double a) { return fix(a, 360); }
    private static double fixHour(double a) { return fix(a, 24); }

    /** Julian day for a Gregorian date. */
    static double julian(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0), b = 2 - a + Math.floor(a / 4.0);
        // Example: julian(2000, 1, 1) = 2451544.5.
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** {sunDeclination, equationOfTime} for a Julian day. */
    private static double[] sunPosition(double jd) {
        // D counts days from the Julian day 2451545.0.
        double D = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle(q + 1.915 * sin(g) + 0.020 * sin(2 * g));
        double e = 23.439 - 0.00000036 * D;
        double RA = arctan2(cos(e) * sin(L), cos(L)) / 15.0;
        double eqt = q / 15.0 - fixHour(RA);
        // The equation of time is wrapped into about ±12 hours, so a jump across 24 h in RA does
        // not produce a full-day error.
        return new double[]{arcsin(sin(e) * sin(L)), eqt - Math.round(eqt / 24.0) * 24L};
    }

    /** The angle-time helpers, bound to one day. */
    private static final class Day {
        final double jd, lat;
        Day(double jd, double lat) { this.jd = jd; this.lat = lat; }

        /**
         * tz is the current estimate of the hour, so the sun is evaluated at that moment of the
         * day.
         */
        double midDay(double tz) { double[] s = sunPosition(jd + tz / 24.0); return fixHour(12.0 - s[1]); }

        double angleTime(double angle, double tz, boolean before) {
            double dec = sunPosition(jd + tz / 24.0)[0], noon = midDay(tz);
            // When the sun never reaches the angle, as at high latitude, the argument leaves [-1,
            // 1] and the result is NaN. For fajr, maghrib and isha, limit() replaces the NaN.
            double t = arccos((-sin(angle) - sin(dec) * sin(lat)) / (cos(dec) * cos(lat))) / 15.0;
            return noon + (before ? -t : t);
        }

        double asrTime(double factor, double tz) {
            double dec = sunPosition(jd + tz / 24.0)[0];
            // Factor 1.0 means the shadow equals the object's length plus its noon shadow.
            double ang = -arccot(factor + tan(Math.abs(lat - dec)));
            return angleTime(ang, tz, false);
        }
    }

    /**
     * Raw prayer times for a date, as epoch-ms instants, in the slot layout
     * fajr, sunrise, zuhr, asr, sunset, maghrib, isha, midnight.
     */
    static double[] raw(int y, int mo, int d, double lat, double lng, Method meth) {
        // Shifting by longitude makes the hours below local solar hours. For example, at lng 67
        // the shift is 67/360 of a day.
        double jd = julian(y, mo, d) - lng / 360.0;
        Day day = new Day(jd, lat);
        // These are starting guesses in hours. Each of the three passes re-evaluates the sun at
        // the previous estimate.
        double s = 5, sunrise = 6, z = 12, a = 13, se = 18, mag = 18, isha = 18;
        for (int i = 0; i < 3; i++) {
            s      = day.angleTime(meth.fajr,      s,      true);
            sunrise= day.angleTime(0.833,          sunrise,true);
            z      = day.midDay(z);
            a      = day.asrTime(1.0,              a);
            se     = day.angleTime(0.833,          se,     false);
            mag    = day.angleTime(meth.maghrib,   mag,    false);
            isha   = day.angleTime(meth.isha,      isha,   false);
        }
        // For example, sunset 18.5 and sunrise 6.0 give fixHour(-12.5) = 11.5 hours of night.
        double night = fixHour(sunrise - se);
        s   = limit(s,   sunrise, meth.fajr,    night, true);
        mag = limit(mag, se,      meth.maghrib, night, false);
        isha= limit(isha,se,      meth.isha,    night, false);
        // Midnight lies halfway from sunset to fajr, not to sunrise.
        double midnight = se + fixHour(s - se) / 2.0;
        Calendar day0 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the time fields, so this is 00:00 UTC. Calendar months are 0-based.
        day0.clear(); day0.set(y, mo - 1, d);
        double utc = day0.getTimeInMillis();
        double[] hh = {s, sunrise, z, a, se, mag, isha, midnight};
        double[] out = new double[hh.length];
        // Subtracting lng/15 hours turns local solar hours back into UTC. For example, lng 67
        // gives about 4.47 h.
        for (int i = 0; i < hh.length; i++) out[i] = utc + (hh[i] - lng / 15.0) * 3600000.0;
        return out;
    }

    /** Prayer times for a date as epoch-ms, rounded to the minute, with the per-azan offsets in minutes added. */
    static long[] compute(int y, int mo, int d, double lat, double lng, Method meth, int[] offsets) {
        double[] hh = raw(y, mo, d, lat, lng, meth);
        long[] utc = new long[hh.length];
        for (int i = 0; i < hh.length; i++)
            utc[i] = (long) ((i == SUNRISE || i == SUNSET || i == MIDNIGHT
                    ? Math.floor(hh[i] / 60000.0) : Math.ceil(hh[i] / 60000.0)) * 60000.0);
        for (int i = 0; i < AZAN.length; i++)
            if (offsets != null && i < offsets.length) utc[AZAN[i]] += offsets[i] * 60000L;
        return utc;
    }

    // When the angle-based time is undefined, or lies further from its bound than the
    // angle's share of the night (angle / 60 of it), it is clamped to that share.
    private static double limit(double v, double from, double ang, double night, boolean fajr) {
        // Example: with a fajr angle of 18 and an 11.5 h night, d = 3.45 h. A fajr more than 3.45
        // h before sunrise is moved to exactly that.
        double d = ang / 60.0 * night, off = fixHour(fajr ? from - v : v - from);
        return (Double.isNaN(v) || off > d) ? from + (fajr ? -d : d) : v;
    }

    /**
     * The next enabled azan more than a second after {@code fromMs}, searched over three
     * days — {index into AZAN, instant}, or null when none is enabled.
     */
    static long[] next(long fromMs, double lat, double lng, Method meth, int[] offsets,
                              boolean[] enabled, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(fromMs);
        // The date is taken in the caller's zone, and the days after it are built as UTC dates.
        int y = cal.get(Calendar.YEAR), mo = cal.get(Calendar.MONTH), d = cal.get(Calendar.DAY_OF_MONTH);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int k = 0; k < 3; k++) {
            // A lenient Calendar rolls d + k past month's end into the next month.
            utc.clear(); utc.set(y, mo, d + k);
            long[] times = compute(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                    utc.get(Calendar.DAY_OF_MONTH), lat, lng, meth, offsets);
            for (int i = 0; i < AZAN.length; i++) {
                if (enabled == null || i >= enabled.length || !enabled[i]) continue;
                long t = times[AZAN[i]];
                // The 1000 ms margin keeps an alarm firing at its own instant from finding itself
                // again.
                if (t > fromMs + 1000) return new long[]{i, t};  // strictly after, never now
            }
        }
        return null;
    }
}
