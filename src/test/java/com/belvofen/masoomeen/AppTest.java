/*
 * Checks MainActivity's WebView wiring under Robolectric. It covers which URL a launch or deep
 * link loads, what the WebViewClient serves, and whether the client keeps a link or hands it off.
 * It also covers back navigation, the geolocation prompt with its permission round trip, the
 * bridge's permission and settings requests, and replacing a WebView whose renderer died. Each
 * test builds a fresh activity through launch and inspects it through Robolectric shadows.
 * Permission answers are fed back through onRequestPermissionsResult with the request code the
 * shadow recorded.
 */
package com.belvofen.masoomeen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs MainActivity does: pages, deep links, links, location, permissions, crashes. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * This is the origin the activity loads its pages from; a launch with no path in English loads
     * exactly this URL.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";

    /**
     * A null path launches without the deep-link extra; setup() runs the activity up to resumed.
     */
    static ActivityController<MainActivity> launch(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (path != null) intent.putExtra(MainActivity.EXTRA_PATH, path);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(MainActivity a) {
        return shadowOf(AppRun.webOf(a)).getLastLoadedUrl();
    }

    @Test public void launchServesTheStartPageForTheReadersLanguage() throws Exception {
        // Each pair is a locale and the path it should open: en gets the root, ur gets ur/ and ar
        // gets ar/. The served page must also carry a matching lang attribute.
        String[][] cases = {{"en", ""}, {"ur", "ur/"}, {"ar", "ar/"}};
        for (String[] c : cases) {
            // The default locale stays changed after this test; deepLinkOpensOnlyTheAzanPages sets
            // English itself before launching.
            Locale.setDefault(new Locale(c[0]));
            MainActivity a = launch(null).get();
            assertEquals(ORIGIN + c[1], loaded(a));
            WebResourceResponse page = AppRun.serve(AppRun.webOf(a), loaded(a));
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertTrue(AppRun.text(page).contains("lang=\"" + c[0] + "\""));
        }
        // An unknown path still gets a response object from the same client, with status 404.
        assertEquals(404, AppRun.serve(AppRun.webOf(launch(null).get()), ORIGIN + "nothing/here").getStatusCode());
    }

    @Test public void deepLinkOpensOnlyTheAzanPages() {
        Locale.setDefault(Locale.ENGLISH);
        ActivityController<MainActivity> c = launch("ur/azan/");
        assertEquals(ORIGIN + "ur/azan/", loaded(c.get()));
        // newIntent hands a later link to the activity that is already running, and the same
        // instance must load it.
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "roman-urdu/azan/"));
        assertEquals(ORIGIN + "roman-urdu/azan/", loaded(c.get()));
        // An unknown language segment is not honoured: the launch falls back to the root, not to
        // x/azan/.
        assertEquals(ORIGIN, loaded(launch("x/azan/").get()));
    }

    @Test public void ownLinksStayAndOthersOpenInABrowser() {
        MainActivity a = launch(null).get();
        WebView web = AppRun.webOf(a);
        // false means the WebView goes on loading the URL itself, so no activity is started for a
        // link on the own origin.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, AppRun.request(ORIGIN + "azan/")));
        assertNull(shadowOf(a).getNextStartedActivity());
        // true means the client handled the link itself, here by starting an ACTION_VIEW intent
        // for the foreign URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, AppRun.request("https://example.org/x")));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/x"), view.getData());

        // With two history entries canGoBack() is true, so onBackPressed must call goBack exactly
        // once.
        shadowOf(web).pushEntryToHistory(ORIGIN);
        shadowOf(web).pushEntryToHistory(ORIGIN + "azan/");
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test public void locationIsGrantedToTheOwnOriginAfterThePermission() {
        MainActivity a = launch(null).get();
        WebView web = AppRun.webOf(a);
        final List<String> answers = new ArrayList<>();
        // Each answer is recorded as "origin allow", so both the order and the value of the
        // answers can be checked.
        GeolocationPermissions.Callback cb = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        };
        // A foreign origin is refused at once, without any runtime permission request.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example", cb);
        assertEquals("[https://evil.example false]", answers.toString());

        // The own origin, without a trailing slash, starts a runtime request for coarse location.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", cb);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // There is still one answer, because the callback is held until the permission result
        // arrives.
        assertEquals(1, answers.size());
        // Replaying the system's answer with the recorded request code lets the activity match it
        // to the pending callback.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://appassets.androidplatform.net true", answers.get(1));
    }

    @Test public void notificationAndExactAlarmPermissionsAreAskedFor() {
        MainActivity a = launch(null).get();
        WebView web = AppRun.webOf(a);
        // The bridge is the object the activity registered under the JavaScript name MasoomeenApp.
        AzanBridge bridge = (AzanBridge) shadowOf(web).getJavascriptInterface("MasoomeenApp");
        bridge.azanAskNotifications();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling runs what the activity posted to the main thread after the denial; only then has
        // the page been sent a script containing 'm14-app'.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'m14-app'"));

        // The exact-alarm settings screen is opened for this app's package URI.
        bridge.azanOpenAlarmSettings();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.belvofen.masoomeen", settings.getDataString());
    }

    @Test public void aCrashedRendererIsReplacedByANewWebView() {
        ActivityController<MainActivity> c = launch(null);
        WebView old = AppRun.webOf(c.get());
        // The detail reports a crash, not a kill by the system, at priority 0.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells WebView the app handled the loss, which keeps the app's process
        // alive.
        assertTrue(old.getWebViewClient().onRenderProcessGone(old, crash));
        // The replacement is posted to the main thread, so the looper must run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(old).wasDestroyCalled());
        Activity now = c.get();
        WebView fresh = AppRun.webOf((MainActivity) now);
        // A different WebView now sits in the layout and has loaded the start page again.
        assertNotSame(old, fresh);
        assertEquals(ORIGIN, shadowOf(fresh).getLastLoadedUrl());
    }
}
