/*
 * Checks what a first launch sets up. The crash handler and the engine's init listener are
 * asserted before any activity exists, so they must come from application start; after building
 * MainActivity it checks the WebView's start URL, EEApp bridge, client, JavaScript, user-agent
 * suffix and the service worker client.
 */
package tech.norrirex.elementedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ServiceWorkerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.webview.AppWebViewClient;
import app.webview.CrashHandler;
import app.webview.JsBridge;
import app.webview.ServiceWorkerInterceptor;
import app.webview.TtsInitListener;
import util.AppUtils;
import webkit.ShadowServiceWorkerController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensTheStartPageWithTheBridge() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(shadowOf(AppUtils.tts).getOnInitListener() instanceof TtsInitListener);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://app.example/kid", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("EEApp") instanceof JsBridge);
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" ElementEduApp/1.0.0"));
        // The cast works only while the ShadowServiceWorkerController stub is active, since it
        // hands out its own Controller that records the client it is given.
        ShadowServiceWorkerController.Controller controller =
                (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        assertTrue(controller.client instanceof ServiceWorkerInterceptor);
    }
}
