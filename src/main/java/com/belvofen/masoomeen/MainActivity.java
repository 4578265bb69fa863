package com.belvofen.masoomeen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app: a WebView showing the site's pages, served from the bundled assets on the
 * appassets origin.
 *
 * What a web page can't do, native does:
 *
 *  - the azan at prayer times, scheduled on the device
 *  - location and notification permissions, asked through the activity
 */
public final class MainActivity extends Activity {

    /** Set on an intent to land straight on the Azan settings page. */
    static final String EXTRA_PATH = "path";

    private static final int OBSIDIAN   = 0xFF07080A;

    /**
     * ORIGIN and ORIGIN_HOST must name the same host. The origin check compares against ORIGIN
     * with its trailing slash, and the URL checks compare against ORIGIN_HOST.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private static final String ORIGIN_HOST = "appassets.androidplatform.net";

    /** Permissions the WebView asks for go through the activity, and are granted to our
        own origin and nothing else. */
    private static final int REQ_LOCATION = 41;
    private static final int REQ_NOTIFICATIONS = 42;
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    private WebView web;
    private FrameLayout root;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        darkBars(getWindow());

        root = new FrameLayout(this);
        root.setBackgroundColor(OBSIDIAN);

        // System insets are consumed here, by the root, so the page never sits under
        // the bars.
        root.setFitsSystemWindows(true);
        setContentView(root);

        createWebView();

        // An Azan deep link opens that page; everything else opens the start page for
        // the reader's language.
        String start = pathFrom(getIntent());
        web.loadUrl(ORIGIN + (start != null ? start : startPath()));

        // Arm the azan alarms while the app is in the foreground.
        AzanScheduler.schedule(this);

        // Refresh the azan audio, only when the azan is switched on.
        AzanSettings s = AzanSettings.load(this);
        if (s != null && s.enabled) AzanAudio.refresh(this, false, null);
    }

    private static void darkBars(Window w) {
        w.setStatusBarColor(OBSIDIAN);
        w.setNavigationBarColor(OBSIDIAN);
    }

    /** An Azan deep link, validated — an intent extra must never be a way to load an
        arbitrary path into our origin. */
    static String pathFrom(Intent intent) {
        String p = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        // String.matches must match the whole string, so only "azan/", "ur/azan/", "ar/azan/" and
        // "roman-urdu/azan/" pass. Any other value, including one with extra text around these,
        // gives null.
        return (p != null && p.matches("(ur/|ar/|roman-urdu/)?azan/")) ? p : null;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so that later getIntent() calls, such as the one in onCreate
        // after recreate(), see this deep link and not the launch intent.
        setIntent(intent);

        // The activity already exists: a new deep link arrives here and navigates the
        // current WebView.
        String path = pathFrom(intent);
        // The WebView is null between onRendererGone dropping it and the recreated activity
        // building a new one. A deep link arriving in that gap is not loaded here.
        if (path != null && web != null)
            web.loadUrl(ORIGIN + path);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(OBSIDIAN);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);        // the site talks to us through the bridge
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);         // no local file URIs, ever
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setUserAgentString(s.getUserAgentString() + " FourteenMasoomeenApp/" + BuildInfo.VERSION_NAME);

        s.setGeolocationEnabled(true);

        web.setWebViewClient(new Client(this, getAssets()));
        web.setWebChromeClient(new Chrome(this));
        // "MasoomeenApp" is the global name the page's script calls. Renaming it breaks every call
        // from the page.
        web.addJavascriptInterface(new AzanBridge(this), "MasoomeenApp");

        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Tell the page the app's state has changed, so it re-reads it. */
    void notifyPage() {
        // evaluateJavascript must run on the UI thread, and this may be called from the bridge on
        // another thread.
        runOnUiThread(new Runnable() { public void run() {
            if (web == null) return;
            // The event name must match the page's listener. If they differ, the page never
            // re-reads the state.
            web.evaluateJavascript("window.dispatchEvent(new Event('m14-app'))", null);
        }});
    }

    /** Location is granted to our own origin alone; any other origin is refused. */
    void onGeolocationPrompt(String origin, GeolocationPermissions.Callback cb) {
        if (origin == null || !(ORIGIN.equals(origin.endsWith("/") ? origin : origin + "/"))) {
            cb.invoke(origin, false, false);
            return;
        }
        if (checkSelfPermission(LOCATION) == PackageManager.PERMISSION_GRANTED) {
            cb.invoke(origin, true, false);
            return;
        }
        // Only one prompt is held at a time. An earlier unanswered callback is denied first so the
        // page waiting on it is not left hanging.
        if (geoCallback != null) geoCallback.invoke(geoOrigin, false, false);
        geoCallback = cb;
        geoOrigin = origin;
        requestPermissions(new String[]{LOCATION}, REQ_LOCATION);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // An empty result array, as from a cancelled request, counts as denied.
        boolean granted = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (code == REQ_LOCATION && geoCallback != null) {
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        if (code == REQ_NOTIFICATIONS) {
            // Either way the page re-reads the current state.
            notifyPage();
        }
    }

    /**
     * One permission, one prompt.
     *
     *  - can ask: the OS prompt
     *  - can't ask (already granted, or "don't ask again"): this app's notification
     *    settings, when notifications are not allowed
     */
    void askNotifications() {
        // SDK 33 is where POST_NOTIFICATIONS becomes a runtime permission. Below it, only the
        // settings screen applies.
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // can we still ask?
                //  - never asked       → yes
                //  - denied            → shouldShowRequestPermissionRationale() is true
                //  - "don't ask again" → false, and the OS prompt would not show
                boolean canAsk = !AzanSettings.prefs(this).getBoolean("asked_notifications", false)
                        || shouldShowRequestPermissionRationale(NOTIFICATIONS);
                if (canAsk) {
                    // The flag is written before the request, so later calls depend on the
                    // rationale check to tell a plain denial from "don't ask again".
                    AzanSettings.prefs(this).edit().putBoolean("asked_notifications", true).apply();
                    requestPermissions(new String[]{NOTIFICATIONS}, REQ_NOTIFICATIONS);
                    return;  // result → onRequestPermissionsResult → notifyPage()
                }
            }
        }
        // Already on — or it can't be asked for: OS settings are the only way in.
        if (!AzanNotify.allowed(this)) openNotificationSettings();
    }

    /** Straight to this app's notification settings. */
    void openNotificationSettings() {
        Intent i;
        if (Build.VERSION.SDK_INT >= 26) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        openSettings(i);
    }

    /** Exact alarms on SDK 31+ need their own switch. */
    void openAlarmSettings() {
        // Does nothing below SDK 31.
        if (Build.VERSION.SDK_INT < 31) return;
        openSettings(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + getPackageName())));
    }

    /** Launch a system settings screen — and if the device doesn't have that screen, land
        on app details instead. */
    private void openSettings(Intent i) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // If the fallback screen is missing too, nothing opens and no error reaches the
            // caller.
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {}
        }
    }

    /** Which start page matches the reader's language: ur/, ar/, or the default. */
    static String startPath() {
        String l = Locale.getDefault().getLanguage();
        // Any other language, including a reader on Roman Urdu, gets "", the root start page.
        return "ur".equals(l) ? "ur/" : "ar".equals(l) ? "ar/" : "";
    }

    /** Off-origin links belong in a browser. */
    void openExternal(Uri uri) {
        // If no app can handle the link, or launching it is refused, the tap does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException | SecurityException ignored) {}
    }

    /** The renderer died. The dead WebView is dropped and the activity is recreated
        with a fresh one. */
    void onRendererGone() {
        if (web != null) {
            // The view is detached before destroy() so the layout never holds a destroyed WebView.
            root.removeView(web);
            web.destroy();
            web = null;
        }
        recreate();
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        if (web != null) { root.removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }

    // ── the client ────────────────────────────────────────────────────

    private static final class Client extends WebViewClient {
        private final MainActivity a;
        private final AssetRouter.Opener opener;

        Client(MainActivity a, final AssetManager assets) {
            this.a = a;
            this.opener = new AssetRouter.Opener() {
                public InputStream open(String path) throws IOException {
                    return assets.open(path);
                }
            };
        }

        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Our origin stays in the frame. Everything else leaves it.
            if ("https".equals(u.getScheme()) && ORIGIN_HOST.equals(u.getHost())) return false;
            a.openExternal(u);
            return true;
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Every request for our host, whatever its scheme, is answered from the assets.
            // Returning null lets the WebView fetch the resource itself.
            if (!ORIGIN_HOST.equals(u.getHost())) return null;  // not ours — off to the network

            AssetRouter.Result r = AssetRouter.route(u.getPath(), opener);

            // The router supplies status and reason. No extra headers are sent.
            return new WebResourceResponse(r.mime, r.encoding, r.status, r.reason, new HashMap<>(), r.data);
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
            a.onRendererGone();
            // Returning true reports the crash as handled, so the WebView does not take the app
            // process down with it.
            return true;
        }
    }

    // ── WebChromeClient ──────────────────────────────────────────────

    private static final class Chrome extends WebChromeClient {
        private final MainActivity a;
        Chrome(MainActivity a) { this.a = a; }

        @Override public void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback cb) {
            a.onGeolocationPrompt(origin, cb);
        }
    }
}
