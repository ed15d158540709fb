/*
 * Static helpers with no state; tests import them statically, and pageEvent must match the app's
 * event script character for character.
 */
package tech.norrirex.elementedu;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Map;

import app.concurrent.WorkerThread;

/** What the tests share: waiting on the app's workers, and requests as the WebView makes them. */
final class Harness {
    private Harness() {}

    /** Waits, 10 s at most each, for every WorkerThread the app started, then runs the UI queue. */
    static void awaitWorkers() throws InterruptedException {
        // getAllStackTraces lists only live threads, so finished workers are skipped and any
        // started after this snapshot are not awaited; one still running after 10 s is passed over
        // without failing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WorkerThread) thread.join(10_000);
        }
        // Runs UI work the workers queued before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script that delivers a native event to the page. */
    static String pageEvent(String event, String id) {
        return "window.__eeNative&&window.__eeNative(\"" + event + "\",\"" + id + "\")";
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Fixed GET with a gesture, no redirect and no headers; only the URL and the main-frame
        // flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
