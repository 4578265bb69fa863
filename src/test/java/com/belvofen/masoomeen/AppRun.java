/*
 * Runs MainActivity once under Robolectric and prints the page it would show. The optional lang
 * and path system properties set the default locale and the deep-link extra before the launch.
 * After setup, the URL the WebView last loaded is handed to that WebView's own client as a
 * main-frame GET. The response's status, type and body then go to standard output. The other tests
 * reuse the static helpers webOf, serve, request and text to reach the WebView and the pages it
 * serves.
 */
package com.belvofen.masoomeen;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric, then does what a real WebView would with the
 * URL the activity loaded: asks the activity's own WebViewClient for it, and prints what it serves.
 *
 *   mvn -q test -Dtest=AppRun [-Dpath=ur/azan/] [-Dlang=ur]
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test public void run() throws IOException {
        String lang = System.getProperty("lang");
        // The locale is set before launch because the activity picks its start page from it;
        // AppTest expects ur to load the ur/ page.
        if (lang != null && !lang.isEmpty()) Locale.setDefault(new Locale(lang));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String path = System.getProperty("path");
        if (path != null && !path.isEmpty()) intent.putExtra(MainActivity.EXTRA_PATH, path);

        // setup() takes the activity through create, start and resume, so the URL read below is
        // whatever the activity loaded during those callbacks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = webOf(activity);
        // The shadow WebView only records the URL it was asked to load and fetches nothing, so the
        // page is served by hand on the next line.
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = serve(web, url);
        System.out.println("URL: " + url);
        System.out.println("Status: " + page.getStatusCode() + " " + page.getReasonPhrase());
        System.out.println("Type: " + page.getMimeType() + "; " + page.getEncoding());
        System.out.println();
        System.out.println(text(page));
    }

    /** The WebView that MainActivity put in its layout. */
    static WebView webOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This relies on the WebView being the first child of the first child of the content view;
        // any other nesting makes this cast throw ClassCastException.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A main-frame GET of url, answered by the WebView's own client. */
    static WebResourceResponse serve(WebView web, String url) {
        return web.getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    /**
     * The request answers as a tapped top-level GET with no headers, and the URL is parsed again
     * on each getUrl call.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String text(WebResourceResponse page) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = page.getData()) {
            // transferTo copies until the end of the stream, and try-with-resources closes the
            // response's stream even if the copy throws.
            in.transferTo(out);
        }
        // The body is decoded as UTF-8 whatever encoding the response declares.
        return out.toString(StandardCharsets.UTF_8);
    }
}
