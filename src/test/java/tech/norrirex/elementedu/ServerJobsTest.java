/*
 * Runs the app against LearningServer on loopback for the update dialog, crash and page log
 * uploads, renderer loss and a failed speech start. serve sets the elementedu.server property the
 * app reads and stopServer clears it after each test; each launch or application start is followed
 * by Harness.awaitWorkers, since the network calls run on WorkerThreads. State the app stores
 * persists between launches within a test, which the once-a-day check relies on.
 */
package tech.norrirex.elementedu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.norrirex.elementedu.Harness.awaitWorkers;
import static tech.norrirex.elementedu.Harness.pageEvent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.webview.JsBridge;
import server.LearningServer;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private LearningServer server;

    private LearningServer serve(int versionCode, int lowestSupportedCode, String notes) throws Exception {
        // versionName follows the code, so serve(2, …) gives 1.2 as in the dialog text; the
        // installed code is 1, so versionCode above 1 means an update and lowestSupportedCode
        // above 1 forces it.
        JSONObject release = new JSONObject().put("versionName", "1." + versionCode).put("versionCode", versionCode)
                .put("notes", notes).put("apkUrl", "https://app.example/download/app.apk");
        server = new LearningServer(release, lowestSupportedCode);
        System.setProperty("elementedu.server", server.url());
        return server;
    }

    @After
    public void stopServer() {
        System.clearProperty("elementedu.server");
        if (server != null) server.stop();
    }

    private static MainActivity launch() throws InterruptedException {
        // Reset so getLatestAlertDialog can only return a dialog from this launch.
        ShadowAlertDialog.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitWorkers();
        return activity;
    }

    @Test
    public void updateDialogShowsOnceADayAndOpensTheApk() throws Exception {
        serve(2, 1, "새 단어 카드");
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 1 is below 2 but not below 1, so the update is optional: version line plus notes, a
        // later button, and cancelable.
        assertEquals("업데이트 안내", shadowOf(dialog).getTitle());
        assertEquals("버전 1.2\n새 단어 카드", shadowOf(dialog).getMessage());
        assertEquals("나중에", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/download/app.apk", opened.getDataString());
        assertFalse(activity.isFinishing());

        // A second launch the same day is expected to show nothing.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forcedUpdateShowsEveryLaunchAndClosesTheApp() throws Exception {
        // 1 is below 2, so the update is forced; the first launch shows that an earlier dialog
        // does not suppress the next.
        serve(3, 2, "");
        launch();
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty notes leave only the version line.
        assertEquals("버전 1.3", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDialogWithoutANewerReleaseOrServer() throws Exception {
        serve(1, 1, "");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the server gone the connection fails and no dialog is expected.
        server.stop();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An error answer ends the check, and the connection is closed.
        try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accept waits at most 10 s, so a missing connection fails the test instead of hanging
            // it.
            raw.setSoTimeout(10_000);
            System.setProperty("elementedu.server", "http://127.0.0.1:" + raw.getLocalPort());
            Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket socket = raw.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                // Reads header lines up to the blank line ending the request.
                while (!request.readLine().isEmpty()) {}
                // Content-Length 2 matches {}, so the answer is complete and only the app can end
                // the connection.
                socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\n{}".getBytes(UTF_8));
                socket.setSoTimeout(5_000);
                // -1 within 5 s means the app closed its side; a timeout throws instead.
                assertEquals(-1, socket.getInputStream().read());
            }
            awaitWorkers();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        List<Throwable> before = new ArrayList<>();
        // This handler must be set before onCreate, which is expected to wrap it and hand each
        // throwable on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> before.add(e));
        App app = (App) RuntimeEnvironment.getApplication();
        app.onCreate();
        IllegalStateException boom = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        // The record goes to pending-crash.json in the files directory, with the throwable's
        // toString as message and a stack naming this test method.
        File file = new File(app.getFilesDir(), "pending-crash.json");
        JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals("crash", record.getString("kind"));
        assertEquals("java.lang.IllegalStateException: boom", record.getString("message"));
        assertTrue(record.getString("stack").contains("uncaughtExceptionIsRecordedAndHandedOn"));
        assertEquals(List.of(boom), before);
    }

    @Test
    public void pendingCrashIsUploadedAndDeletedOnlyWhenAccepted() throws Exception {
        serve(1, 1, "");
        App app = (App) RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "pending-crash.json");
        // Built by the app's own buildCrashLog, so the file has the format onCreate reads back.
        String record = AppUtils.buildCrashLog("crash", "boom", "at x").toString();
        Files.write(file.toPath(), record.getBytes(UTF_8));
        // An accepted upload deletes the file; unparsable content or an unreachable server leaves
        // it for a later start.
        app.onCreate();
        awaitWorkers();
        assertFalse(file.exists());
        assertEquals("boom", server.logs.get(0).getString("message"));

        Files.write(file.toPath(), "not json".getBytes(UTF_8));
        app.onCreate();
        awaitWorkers();
        assertTrue(file.exists());

        server.stop();
        Files.write(file.toPath(), record.getBytes(UTF_8));
        app.onCreate();
        awaitWorkers();
        assertTrue(file.exists());
    }

    @Test
    public void pageLogPostsOneEntry() throws Exception {
        serve(1, 1, "");
        MainActivity activity = launch();
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("EEApp");
        // 600 characters are expected as one entry cut to 500, kind crash although the tag is
        // quiz, an empty stack, and device as model then Android and the SDK level in brackets.
        bridge.log("quiz", "a".repeat(600));
        awaitWorkers();
        assertEquals(1, server.logs.size());
        JSONObject entry = server.logs.get(0);
        assertEquals("crash", entry.getString("kind"));
        assertEquals("a".repeat(500), entry.getString("message"));
        assertEquals("", entry.getString("stack"));
        assertEquals("1.0.0", entry.getString("appVersion"));
        assertEquals("robolectric robolectric (Android 35)", entry.getString("device"));
    }

    @Test
    public void goneRendererIsLoggedAndTheActivityRebuilt() throws Exception {
        serve(1, 1, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // true reports the loss as handled; the app is expected to log kind webview with the crash
        // flag and recreate the activity, so the controller holds a new instance.
        assertTrue(shadowOf(activity.webView).getWebViewClient().onRenderProcessGone(activity.webView, detail));
        awaitWorkers();
        assertEquals("webview", server.logs.get(0).getString("kind"));
        assertEquals("render process gone (crash=true)", server.logs.get(0).getString("message"));
        assertNotSame(activity, controller.get());
    }

    @Test
    public void failedSpeechStartIsLoggedAndStillReported() throws Exception {
        serve(1, 1, "");
        MainActivity activity = launch();
        // The failure is logged with the engine's error code, ttsReady stays false, and the page
        // still receives tts-ready.
        shadowOf(AppUtils.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        awaitWorkers();
        assertFalse(AppUtils.ttsReady);
        assertEquals("tts", server.logs.get(0).getString("kind"));
        assertEquals("TextToSpeech init failed: -1", server.logs.get(0).getString("message"));
        assertEquals(pageEvent("tts-ready", ""), shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}
