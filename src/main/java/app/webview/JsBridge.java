/*
 * Methods the page calls from JavaScript through @JavascriptInterface. They cover speech on the
 * shared TextToSpeech in AppUtils, a device and TTS info JSON, log forwarding on a worker thread,
 * and reload or installer requests. These calls arrive on a WebView background thread, so UI work
 * is posted with runOnUiThread as a BridgeTask.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.Strings;
import app.concurrent.WorkerThread;
import tech.norrirex.elementedu.MainActivity;
import util.AppUtils;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity, WebView web) {
        // The WebView is only null-checked and is not stored.
        AppUtils.checkParameter(web, "web");
        this.activity = activity;
    }

    @JavascriptInterface
    public final void speak(String id, String text, String lang, double rate) {
        AppUtils.checkParameter(id, "id");
        AppUtils.checkParameter(text, "text");
        AppUtils.checkParameter(lang, "lang");
        // Text passes through Strings.truncate with a limit of 400 before it is spoken.
        String safeText = Strings.truncate(text, 400);
        float safeRate = (float) rate;
        TextToSpeech tts = AppUtils.tts;
        if (tts != null && AppUtils.ttsReady) {
            // Any lang starting with "ko" selects Korean; every other value, such as "fr", is
            // treated as US English.
            boolean ko = lang.startsWith("ko");
            if (ko ? AppUtils.koAvailable : AppUtils.enAvailable) {
                try {
                    // The language is set only when lang differs from the last string recorded.
                    // "ko" and "ko-KR" differ as strings, so switching between them still calls
                    // setLanguage.
                    if (!AppUtils.currentLang.equals(lang)) {
                        Locale loc = ko ? Locale.KOREA : Locale.US;
                        tts.setLanguage(loc);
                        AppUtils.currentLang = lang;
                    }
                    // Rate is clamped to [0.5, 1.5]: 0.3 becomes 0.5, 2.0 becomes 1.5, and 1.2
                    // stays 1.2.
                    float clamped = safeRate < 0.5f ? 0.5f : (safeRate > 1.5f ? 1.5f : safeRate);
                    tts.setSpeechRate(clamped);
                    Bundle empty = new Bundle();
                    // QUEUE_FLUSH drops anything still queued or speaking. id becomes the
                    // utterance id that TtsProgressListener reports back.
                    int result = tts.speak(safeText, TextToSpeech.QUEUE_FLUSH, empty, id);
                    if (result == TextToSpeech.SUCCESS) return;
                } catch (Exception ex) {
                    // fall through to error callback
                }
            }
        }
        // Reached when TTS is absent or not ready, the language is unavailable, speak returns
        // anything but SUCCESS, or a call throws.
        activity.callPageFunction("error", id);
    }

    @JavascriptInterface
    public final void stop() {
        try {
            TextToSpeech tts = AppUtils.tts;
            if (tts != null) tts.stop();
        } catch (Exception ex) {
            // ignore
        }
    }

    @JavascriptInterface
    public final String info() throws JSONException {
        JSONObject info = new JSONObject();
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        // The manufacturer and model string goes through Strings.sanitize before it is put into
        // the JSON.
        CharSequence safeModel = Strings.sanitize(model);
        info.put("model", safeModel.toString());
        int sdk = Build.VERSION.SDK_INT;
        info.put("sdk", sdk);
        info.put("appVersion", "1.0.0");
        info.put("versionCode", 1);
        String webviewVersion = "";
        try {
            // getCurrentWebViewPackage needs API 26; on older devices, or on failure or a null
            // name, "webview" stays empty.
            if (sdk >= Build.VERSION_CODES.O) {
                PackageInfo pkg = WebView.getCurrentWebViewPackage();
                String name = pkg != null ? pkg.versionName : null;
                if (name != null) webviewVersion = name;
            }
        } catch (Exception ex) {
            // keep empty
        }
        info.put("webview", webviewVersion);
        // These fields are filled in by TtsInitListener; before init completes they hold whatever
        // AppUtils starts with.
        info.put("ttsEngine", AppUtils.ttsEngine);
        info.put("ttsReady", AppUtils.ttsReady);
        info.put("ttsInitMs", AppUtils.ttsInitMs);
        info.put("ko", AppUtils.koAvailable);
        info.put("en", AppUtils.enAvailable);
        String json = info.toString();
        AppUtils.requireNotNull(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final void installTts() {
        // opens the TTS-data installer on the UI thread
        BridgeTask install = new BridgeTask(this, 1);
        // Mode 1 selects the installer branch of BridgeTask.
        activity.runOnUiThread(install);
    }

    @JavascriptInterface
    public final void reload() {
        // reloads the start page on the UI thread
        BridgeTask reload = new BridgeTask(this, 0);
        // Mode 0 selects the reload branch of BridgeTask.
        activity.runOnUiThread(reload);
    }

    @JavascriptInterface
    public final void log(String kind, String message) {
        AppUtils.checkParameter(kind, "kind");
        AppUtils.checkParameter(message, "message");
        // Tag and message pass through Strings.truncate with limits of 20 and 500.
        String safeTag = Strings.truncate(kind, 20);
        String safeMsg = Strings.truncate(message, 500);
        LogTask task = new LogTask(safeTag, safeMsg);
        WorkerThread worker = new WorkerThread(task);
        // The post runs on a new thread, so the page's call returns without waiting.
        worker.start();
    }
}
