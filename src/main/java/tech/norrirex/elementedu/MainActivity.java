/*
 * Hosts the whole app in one full-screen WebView. It locks down file and content access, exposes a
 * JavaScript bridge, and serves /voice/ audio and JSON from bundled assets for the app's own host.
 * Back presses are delegated to the page first. The activity publishes itself through
 * AppUtils.eventTarget from onCreate until onDestroy, and it keeps WebView state across recreation
 * through the saved-instance bundle. Shared text-to-speech is stopped and cookies are flushed
 * whenever the activity pauses.
 */
package tech.norrirex.elementedu;

import app.concurrent.WorkerThread;
import app.core.Lazy;
import app.core.StringPair;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import util.AppUtils;

import app.webview.AppWebViewClient;
import app.webview.BackPressCallback;
import app.webview.BackgroundTask;
import app.webview.EvaluateJsTask;
import app.webview.HostProvider;
import app.webview.JsBridge;
import app.webview.LongClickBlocker;
import app.webview.ServiceWorkerInterceptor;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    public WebView webView;
    public final Lazy hostProvider = new Lazy(new HostProvider());
    public static final int DEFAULT_INT = 0;
    public long lastBackPressAt = DEFAULT_INT;

    public final void callPageFunction(String eventName, String id) {
        // Any character outside letters, digits, underscore and hyphen is removed, so an id like
        // "a'b;c" becomes "abc" before it reaches script.
        Pattern unsafe = Pattern.compile("[^A-Za-z0-9_-]");
        String safeId = unsafe.matcher(id).replaceAll("");
        // Posting runs the evaluation on the WebView's thread, whatever thread calls this method.
        webView.post(new EvaluateJsTask(this, eventName, safeId));
    }

    // Serves /voice/ audio and JSON files of the app's own host from the bundled assets.
    public static final WebResourceResponse loadVoiceAsset(MainActivity activity, Uri uri) {
        String path = uri.getPath();
        String host = uri.getHost();
        // The request is refused unless the host matches the provided host and the path sits under
        // /voice/ with no "..", which keeps lookups inside the voice assets.
        if (path == null || !AppUtils.equalsSafe(host, (String) activity.hostProvider.getValue()) || !path.startsWith("/voice/") || path.indexOf("..", DEFAULT_INT) >= 0) {
            return null;
        }
        try {
            String mime;
            // Only .mp3 and .json are served; every other extension returns null.
            if (path.endsWith(".mp3")) {
                mime = "audio/mpeg";
            } else if (path.endsWith(".json")) {
                mime = "application/json";
            } else
                return null;
            // A text encoding applies only to JSON; the MP3 stream is binary, so its encoding
            // stays null.
            String encoding = "application/json".equals(mime) ? "utf-8" : null;
            StringPair[] headers = new StringPair[]{
                new StringPair("Cache-Control", "max-age=31536000"),
                new StringPair("Access-Control-Allow-Origin", "*")
            };
            var responseHeaders = new LinkedHashMap<String, String>(3);
            for (var entry : headers)
                responseHeaders.put(entry.first, entry.second);
            // Asset paths are relative, so "/voice/a.mp3" opens the asset "voice/a.mp3".
            InputStream inputStream = activity.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            return new WebResourceResponse(mime, encoding, 200, "OK", responseHeaders, inputStream);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onBackPressed() {
        // The page's own __eeBack handler is used if it exists; otherwise the script goes back in
        // history when there is one and returns true, else false. BackPressCallback receives that
        // result.
        webView.evaluateJavascript("(window.__eeBack?window.__eeBack():(history.length>1?(history.back(),true):false))", new BackPressCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#F0F9FF"));
        setContentView(webView);
        // Immersive sticky fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(5894);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = settings.getUserAgentString();
        // The suffix added to the stock user agent lets the page tell it runs inside this app.
        settings.setUserAgentString(ua + " ElementEduApp/1.0.0");
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLongClickable(false);
        webView.setOnLongClickListener(new LongClickBlocker());
        webView.addJavascriptInterface(new JsBridge(this, webView), "EEApp");
        // Set here and cleared in onDestroy, so it refers to this activity only while it exists.
        AppUtils.eventTarget = new BackgroundTask(this, 0);
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerInterceptor(this));
        webView.setWebViewClient(new AppWebViewClient(this));
        // A fresh start loads the start page; a recreated activity restores the history saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl("https://app.example/kid");
        } else {
            webView.restoreState(savedInstanceState);
        }
        BackgroundTask task = new BackgroundTask(this, 1);
        final WorkerThread worker = new WorkerThread(task);
        worker.start();
    }

    @Override
    public final void onDestroy() {
        // Cleared before the WebView is destroyed so nothing reaches a dead activity through it.
        AppUtils.eventTarget = null;
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Any failure while stopping speech is ignored so that pausing always continues.
        try {
            final TextToSpeech tts = AppUtils.tts;
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception exception) {
        }
        webView.onPause();
        // Cookies are written to storage now, so they survive if the process is killed while
        // paused.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The fullscreen flags are applied again each time the window regains focus.
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }
}
