/*
 * Sends a named native event with a string payload to the page by calling window.__eeNative in the
 * WebView. The && guard on the page side makes the call a no-op when the function is not defined.
 */
package app.webview;

import android.webkit.WebView;

import org.json.JSONObject;

import tech.norrirex.elementedu.MainActivity;
import util.AppUtils;

public final class EvaluateJsTask implements Runnable {
    public final String eventName;
    public final MainActivity activity;
    public final String payload;

    public EvaluateJsTask(MainActivity activity, String eventName, String payload) {
        this.activity = activity;
        this.eventName = eventName;
        this.payload = payload;
    }

    @Override public final void run() {
        WebView w = activity.webView;
        if (w == null) {
            AppUtils.throwWebNotInitialized();
            throw null;
        }
        // both values are quoted as JS string literals so they cannot break out of the call
        w.evaluateJavascript("window.__eeNative&&window.__eeNative(" + JSONObject.quote(eventName) + "," + JSONObject.quote(payload) + ")", null);
    }
}
