/*
 * Sets up process-wide state when the app starts: it installs a crash handler, creates the shared
 * text-to-speech engine once, and, if a pending-crash.json file remains in the files directory,
 * hands that file to a background task on its own worker thread.
 */
package tech.norrirex.elementedu;

import android.app.Application;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import app.concurrent.WorkerThread;
import app.webview.BackgroundTask;
import app.webview.CrashHandler;
import app.webview.TtsInitListener;

import util.AppUtils;

import java.io.File;

public final class App extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // The earlier default handler is passed to CrashHandler so it is not simply dropped.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler handler = new CrashHandler(this, previous);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // A single TextToSpeech engine is shared by the whole process.
        final TextToSpeech tts = AppUtils.tts;
        if (tts == null) {
            // The start time lets the init listener measure how long the engine took to start.
            long ttsStartedAt = SystemClock.elapsedRealtime();
            AppUtils.tts = new TextToSpeech(this.getApplicationContext(), new TtsInitListener(this, ttsStartedAt));
        }
        File file = new File(this.getFilesDir(), "pending-crash.json");
        // With no pending file there is nothing more to do.
        if (!file.exists()) {
            return;
        }
        final BackgroundTask task = new BackgroundTask(file, 2);
        final WorkerThread worker = new WorkerThread(task);
        worker.start();
    }
}
