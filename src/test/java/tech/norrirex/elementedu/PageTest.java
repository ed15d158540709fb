/*
 * Calls MainActivity's WebView client and back handling directly, with fake requests from Harness,
 * and reads results through Robolectric shadows. Each test builds a fresh activity through an
 * ActivityController kept as a field, so the lifecycle test can pause, resume, recreate and
 * destroy that same instance; interception is checked through both the WebView client and the
 * service worker client held by the stub controller.
 */
package tech.norrirex.elementedu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.norrirex.elementedu.Harness.request;

import android.content.Intent;
import android.view.View;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import util.AppUtils;
import webkit.ShadowServiceWorkerController;

/** Back, links, voice files, the offline page and the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
    }

    @Test
    public void backAsksThePageThenHintsThenLeaves() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.onBackPressed();
        // Back is first offered to the page: window.__eeBack if defined, else history.back when
        // there is history; the script's true or false comes to the callback.
        assertEquals("(window.__eeBack?window.__eeBack():(history.length>1?(history.back(),true):false))",
                web.getLastEvaluatedJavascript());
        ValueCallback<String> page = web.getLastEvaluatedJavascriptCallback();
        // true means the page handled it, so no hint; the first false shows the exit hint toast
        // and keeps the task, and a second false on the same callback moves the task back.
        page.onReceiveValue("true");
        assertNull(ShadowToast.getTextOfLatestToast());
        page.onReceiveValue("false");
        assertEquals("한 번 더 누르면 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void ownPagesStayAndDownloadsAndOtherHostsLeave() {
        // false means the WebView loads the same-host page itself and no app is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.example/lesson", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A path under /download/ on the app host and any other host are both overridden and
        // handed to an ACTION_VIEW intent carrying the exact URL.
        for (String url : new String[] {"https://app.example/download/x", "https://other.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
    }

    @Test
    public void voiceFilesComeFromAssetsForPageAndServiceWorker() throws Exception {
        // Voice files on the app host are expected from assets: mp3 as audio/mpeg with no
        // encoding, status 200, a fixed Cache-Control and Access-Control-Allow-Origin *, and the
        // test asset's bytes.
        WebResourceResponse mp3 = client.shouldInterceptRequest(activity.webView,
                request("https://app.example/voice/hello.mp3", false));
        assertEquals("audio/mpeg", mp3.getMimeType());
        assertNull(mp3.getEncoding());
        assertEquals(200, mp3.getStatusCode());
        assertEquals(Map.of("Cache-Control", "max-age=31536000", "Access-Control-Allow-Origin", "*"),
                mp3.getResponseHeaders());
        assertEquals("ID3 voice", new String(mp3.getData().readAllBytes(), UTF_8));

        ShadowServiceWorkerController.Controller workers =
                (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        // Same lookup through the service worker client; json gets utf-8, unlike mp3, which gets
        // no encoding.
        WebResourceResponse json = workers.client.shouldInterceptRequest(
                request("https://app.example/voice/words.json", false));
        assertEquals("application/json", json.getMimeType());
        assertEquals("utf-8", json.getEncoding());
        assertEquals("{\"word\":\"사과\"}", new String(json.getData().readAllBytes(), UTF_8));
    }

    @Test
    public void otherRequestsAreLeftToTheNetwork() {
        // Each URL breaks one rule: another host, a folder other than voice, a path with .., a
        // .wav name, a file absent from assets; null leaves the request to the network.
        for (String url : new String[] {"https://other.example/voice/hello.mp3", "https://app.example/img/hello.mp3",
                "https://app.example/voice/../voice/hello.mp3", "https://app.example/voice/hello.wav",
                "https://app.example/voice/missing.mp3"}) {
            assertNull(url, client.shouldInterceptRequest(activity.webView, request(url, false)));
        }
    }

    @Test
    public void failedMainFrameShowsTheOfflinePage() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a subresource leaves the start page loaded; only a main-frame error loads
        // the offline asset.
        client.onReceivedError(activity.webView, request("https://app.example/img/a.png", false), error);
        assertEquals("https://app.example/kid", web.getLastLoadedUrl());
        client.onReceivedError(activity.webView, request("https://app.example/kid", true), error);
        assertEquals("file:///android_asset/offline.html", web.getLastLoadedUrl());
    }

    @Test
    public void lifecyclePausesResumesRestoresAndCleansUp() {
        controller.pause();
        assertTrue(shadowOf(AppUtils.tts).isStopped());
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        View decor = activity.getWindow().getDecorView();
        // Cleared first so the expected flag value can only come from the focus gain.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(5894, decor.getSystemUiVisibility());
        // true means the long click is consumed.
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));

        controller.recreate();
        MainActivity rebuilt = controller.get();
        // The rebuilt WebView is expected to load no URL, unlike a fresh launch, which loads the
        // start page.
        assertNull(shadowOf(rebuilt.webView).getLastLoadedUrl());
        controller.destroy();
        // destroy is expected to clear the static event target and destroy the rebuilt WebView.
        assertNull(AppUtils.eventTarget);
        assertTrue(shadowOf(rebuilt.webView).wasDestroyCalled());
    }
}
