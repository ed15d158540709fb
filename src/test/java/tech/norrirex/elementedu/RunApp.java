/*
 * Sets up a newer release, launches, then prints; the system property must be set before the
 * activity is built and cleared, with the server stopped, in finally so no later test inherits
 * them.
 */
package tech.norrirex.elementedu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.webview.JsBridge;
import server.LearningServer;

/**
 * The app's start (not part of the test run): launches MainActivity against the server stand-in
 * with a newer release and prints what the screen holds. Run with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        JSONObject release = new JSONObject().put("versionName", "1.1.0").put("versionCode", 2)
                .put("notes", "새 단어 카드").put("apkUrl", "https://app.example/download/app.apk");
        // Lowest supported code 1 equals the installed code, so any dialog shown is the optional
        // one, not the forced one.
        LearningServer server = new LearningServer(release, 1);
        System.setProperty("elementedu.server", server.url());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The update check runs on a WorkerThread, so the dialog only exists after this join
            // and looper idle.
            Harness.awaitWorkers();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowWebView web = shadowOf(activity.webView);
            System.out.println("URL: " + web.getLastLoadedUrl());
            // A null dialog prints none rather than failing, since this run only reports.
            if (dialog == null) {
                System.out.println("Update dialog: none");
            } else {
                System.out.println("Update dialog: " + shadowOf(dialog).getTitle());
                System.out.println(shadowOf(dialog).getMessage());
            }
            System.out.println("EEApp.info(): " + ((JsBridge) web.getJavascriptInterface("EEApp")).info());
        } finally {
            System.clearProperty("elementedu.server");
            server.stop();
        }
    }
}
