/*
 * Keeps one azan MP3 in the app's files directory, fetching it from two fixed addresses on a
 * background thread and revalidating it at most every three days unless forced. refresh guards
 * against overlapping runs with the shared downloading flag and then calls download. download
 * makes conditional HTTP requests, streams the body into a side file, checks its first bytes with
 * looksLikeMp3 and only then renames it over the kept file. Each outcome is recorded in shared
 * preferences under audio_checked, audio_error, audio_etag and audio_modified, which error and the
 * page's status view read back.
 */
package com.belvofen.masoomeen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AzanAudio {

    /* The second spelling is tried only if the first is missing. */
    static final String URL_STRING = "https://www.azan-host.example/azan.mp3";
    static final String[] URLS = {
        URL_STRING,
        "https://www.azan-host.example/Azan.mp3"
    };

    /**
     * Three days in milliseconds: 3 × 24 × 3600 × 1000 = 259,200,000.
     */
    private static final long RECHECK = 3L * 24 * 3600 * 1000;
    /**
     * Download cap of 25 MiB, which is 26,214,400 bytes; a larger body aborts the copy.
     */
    private static final long MAX_BYTES = 25L * 1024 * 1024;

    /**
     * Set under the class lock in refresh and cleared without it when the worker ends; volatile so
     * that readers on other threads see the latest value.
     */
    static volatile boolean downloading;

    private AzanAudio() {}

    static File file(Context context) {
        return new File(context.getFilesDir(), "azan.mp3");
    }

    static String error(Context context) {
        return AzanSettings.prefs(context).getString("audio_error", "");
    }

    /* Downloads on a background thread; only one download runs at a time. */
    static void refresh(final Context context, final boolean force, final Runnable done) {
        // The worker thread holds the application context rather than the caller's for as long as
        // the download lasts.
        final Context app = context.getApplicationContext();
        synchronized (AzanAudio.class) {
            if (downloading) {
                return;
            }
            downloading = true;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    download(app, force);
                } finally {
                    downloading = false;
                    if (done != null) {
                        // Runs on the download thread after every outcome, including skips and
                        // failures.
                        done.run();
                    }
                }
            }
        }, "azan-download").start();
    }

    static void download(Context context, boolean force) {
        SharedPreferences prefs = AzanSettings.prefs(context);
        File target = file(context);
        long now = System.currentTimeMillis();
        boolean have = target.isFile() && target.length() > 0;
        // The download is skipped only when a non-empty file exists and was checked under three
        // days ago, so with no file every call goes to the network. For example, a check 2 days
        // ago gives 172,800,000 < 259,200,000, and the method returns.
        if (!force && have
                && now - prefs.getLong("audio_checked", 0) < RECHECK) {
            return;
        }

        File part = new File(context.getFilesDir(), "azan.mp3.part");
        HttpURLConnection connection = null;
        try {
            String etag = prefs.getString("audio_etag", "");
            String modified = prefs.getString("audio_modified", "");
            int code = 0;
            /* Try each address in turn; only a 404 moves on to the next one. */
            for (int attempt = 0; attempt < URLS.length; attempt++) {
                // Closes the previous connection, which answered 404, before opening the next
                // address.
                if (connection != null) {
                    connection.disconnect();
                }
                connection = (HttpURLConnection) new URL(URLS[attempt]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "FourteenMasoomeenApp/" + BuildInfo.VERSION_NAME);
                // Validators are sent only when there is a file to revalidate; forcing drops them
                // so the server has to send the full body.
                if (have && !force && etag.length() > 0) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                if (have && !force && modified.length() > 0) {
                    connection.setRequestProperty("If-Modified-Since", modified);
                }
                // If every address answers 404, code stays 404 after the loop and falls into the
                // HTTP error branch below.
                code = connection.getResponseCode();
                if (code != 404) {
                    break;
                }
            }
            // A 304 leaves the existing file untouched and only restarts the three-day wait.
            if (code == 304) {
                prefs.edit().putLong("audio_checked", now).putString("audio_error", "").apply();
                return;
            }
            // Recording audio_checked here means a kept file is not requested again for three days
            // after a server error.
            if (code != 200) {
                prefs.edit().putLong("audio_checked", now)
                        .putString("audio_error", "HTTP " + code).apply();
                return;
            }

            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int size;
                    // The body goes to the side file, so a failed or oversized transfer never
                    // touches the kept file; going over the cap throws and lands in the
                    // IOException handler below.
                    while ((size = in.read(buffer)) > 0) {
                        total += size;
                        if (total > MAX_BYTES) {
                            throw new IOException("too large");
                        }
                        out.write(buffer, 0, size);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!looksLikeMp3(part)) {
                prefs.edit().putLong("audio_checked", now)
                        .putString("audio_error", "not an MP3 file").apply();
                return;
            }
            // The rename comes only after the content check, so the kept file is replaced only by
            // a complete body that looks like an MP3.
            if (!part.renameTo(target)) {
                throw new IOException("cannot save");
            }
            // Validators are taken from the connection that returned 200; a missing header is
            // stored as empty, which stops the matching request header from being sent next time.
            String newEtag = connection.getHeaderField("ETag");
            String newModified = connection.getHeaderField("Last-Modified");
            prefs.edit()
                    .putLong("audio_checked", now)
                    .putString("audio_error", "")
                    .putString("audio_etag", newEtag != null ? newEtag : "")
                    .putString("audio_modified", newModified != null ? newModified : "")
                    .apply();
        } catch (IOException failure) {
            // Exceptions, including the size cap and a failed rename, set this message but leave
            // audio_checked unchanged, so the next non-forced call retries at once.
            prefs.edit().putString("audio_error", "no connection").apply();
        } catch (RuntimeException failure) {
            prefs.edit().putString("audio_error", "no connection").apply();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the side file no longer exists; otherwise this removes any
            // partial download.
            if (part.exists()) {
                part.delete();
            }
        }
    }

    /**
     * Accepts files of at least 8192 bytes that start with an ID3 tag or an MPEG frame sync,
     * meaning a first byte of 0xFF and the top three bits of the second byte set. For example,
     * 0xFF 0xFB passes because 0xFB & 0xE0 = 0xE0.
     */
    static boolean looksLikeMp3(File file) throws IOException {
        if (file.length() < 8192) {
            return false;
        }
        byte[] head = new byte[3];
        InputStream in = new FileInputStream(file);
        try {
            if (in.read(head) != 3) {
                return false;
            }
        } finally {
            in.close();
        }
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            return true;
        }
        return (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
    }
}
