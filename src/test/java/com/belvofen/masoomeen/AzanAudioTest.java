/*
 * Checks AzanAudio's download of the azan MP3 against an HttpServer on a free local port. Before
 * each test the server starts and both entries of AzanAudio.URLS point at it, the two paths
 * differing only in case. Each request is logged in asked and answered from replies, always with
 * an ETag of "v1". Tests start a download through the page bridge or call AzanAudio.download
 * directly. They then check the saved file, the ETag and check time stored in the azan
 * preferences, and the error AzanAudio reports.
 */
package com.belvofen.masoomeen;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The azan audio, fetched from a local HTTP server that stands for the audio host. */
@RunWith(RobolectricTestRunner.class)
public class AzanAudioTest {
    /**
     * MP3 is the three ID3 header bytes padded with zeros to 8192 bytes, and its length is also
     * the byte count the state must report.
     */
    private static final byte[] MP3 = Arrays.copyOf(new byte[]{'I', 'D', '3'}, 8192);
    /**
     * DAY is 86,400,000 ms; 4 * DAY makes the last check old enough for a recheck to be due.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AzanSettings.prefs(app);
    private final File file = AzanAudio.file(app);
    /** Path to {status, body}; any other path gives 404. */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    /** Each request: its path and If-None-Match header. */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
            // A path with no entry in replies gets a 404 with no body.
            Object[] reply = replies.getOrDefault(path, new Object[]{404, null});
            byte[] body = (byte[]) reply[1];
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // A length of -1 tells HttpServer to send no body, as for the 304 and the default 404;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders((Integer) reply[0], body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // URLS is a static array, so these addresses outlast this test; AzanTest's setUp
        // overwrites them again.
        AzanAudio.URLS[0] = base + "/azan.mp3";
        AzanAudio.URLS[1] = base + "/Azan.mp3";
    }

    @After public void stop() {
        server.stop(0);
    }

    @Test public void downloadFromThePageSavesTheMp3AndShowsIt() throws Exception {
        replies.put("/azan.mp3", new Object[]{200, MP3});
        MainActivity a = AppTest.launch(null).get();
        AzanBridge bridge = (AzanBridge) shadowOf(AppRun.webOf(a)).getJavascriptInterface("MasoomeenApp");
        bridge.azanDownload();
        // The page is told after the download thread clears its flag, so wait for the event itself.
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass sleeps briefly and then idles the main looper, so a page update posted from
        // the download thread can run.
        while (shadowOf(AppRun.webOf(a)).getLastEvaluatedJavascript() == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(AppRun.webOf(a)).getLastEvaluatedJavascript().contains("'m14-app'"));

        // azanState returns JSON whose status.audio object holds the state, byte count and error
        // of the saved file.
        JSONObject audio = new JSONObject(bridge.azanState()).getJSONObject("status").getJSONObject("audio");
        assertEquals("ok", audio.getString("state"));
        assertEquals(MP3.length, audio.getLong("bytes"));
        assertEquals("", audio.getString("error"));
        // The ETag is stored with its quotes, as the server sent it.
        assertEquals("\"v1\"", prefs.getString("audio_etag", ""));
    }

    @Test public void aDueRecheckAsksWithTheETagAndA304KeepsTheFile() throws Exception {
        Files.write(file.toPath(), MP3);
        prefs.edit().putString("audio_etag", "\"v1\"").putLong("audio_checked", System.currentTimeMillis()).apply();
        replies.put("/azan.mp3", new Object[]{304, null});
        // The last check is now, so no recheck is due and no request is made.
        AzanAudio.download(app, false);
        assertEquals(0, asked.size());

        // A check four days back makes a recheck due, and the request must carry the stored ETag
        // as If-None-Match.
        prefs.edit().putLong("audio_checked", System.currentTimeMillis() - 4 * DAY).apply();
        AzanAudio.download(app, false);
        assertEquals("[/azan.mp3 \"v1\"]", asked.toString());
        // A 304 leaves the file as it was but still moves audio_checked forward to within the last
        // day.
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        assertTrue(prefs.getLong("audio_checked", 0) > System.currentTimeMillis() - DAY);
    }

    @Test public void a404OnTheFirstAddressFetchesTheSecond() throws Exception {
        replies.put("/Azan.mp3", new Object[]{200, MP3});
        AzanAudio.download(app, false);
        // The first address answers 404 and the second is tried next; null shows that neither
        // request carried an ETag, since none was stored.
        assertEquals("[/azan.mp3 null, /Azan.mp3 null]", asked.toString());
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
    }

    @Test public void aBodyThatIsNoMp3KeepsTheOldFile() throws Exception {
        // The existing file differs from MP3, so keeping it can be told apart from overwriting it.
        byte[] old = Arrays.copyOf(new byte[]{(byte) 0xFF, (byte) 0xFB}, 9000);
        Files.write(file.toPath(), old);
        // The body is as long as the old file but does not start like an MP3, so only its content
        // can make the download fail.
        byte[] page = new byte[9000];
        Arrays.fill(page, (byte) '<');
        replies.put("/azan.mp3", new Object[]{200, page});
        // The rejected body sets the error text, and the old file stays byte for byte.
        AzanAudio.download(app, true);
        assertEquals("not an MP3 file", AzanAudio.error(app));
        assertArrayEquals(old, Files.readAllBytes(file.toPath()));
    }
}
