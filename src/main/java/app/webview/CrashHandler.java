/*
 * Uncaught-exception handler that writes a JSON crash record to pending-crash.json in the app's
 * files directory, then passes the exception on to the previously installed handler.
 */
package app.webview;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import app.text.Charsets;
import tech.norrirex.elementedu.App;
import util.AppUtils;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final App app;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(App app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // FileOutputStream truncates the file, so only the most recent crash is kept.
            File file = new File(app.getFilesDir(), "pending-crash.json");
            String message = throwable.toString();
            String stackTrace = Log.getStackTraceString(throwable);
            AppUtils.requireNotNull(stackTrace, "getStackTraceString(...)");
            String json = AppUtils.buildCrashLog(
                    "crash",
                    message,
                    stackTrace).toString();
            AppUtils.requireNotNull(json, "toString(...)");
            Charset charset = Charsets.UTF_8;
            AppUtils.checkParameter(charset, "charset");
            FileOutputStream out = new FileOutputStream(file);
            // On a write failure the stream is closed with the original error passed along, and
            // that error is then rethrown to the outer catch.
            try {
                AppUtils.writeText(out, json, charset);
            } catch (Throwable t) {
                try {
                    throw t;
                } catch (Throwable tt) {
                    AppUtils.closeQuietly(out, t);
                    throw tt;
                }
            }
            out.close();
        } catch (Exception ignored) {
            // ignore
        }
        // Runs whether or not the write succeeded; with no previous handler, nothing further
        // happens.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }
}
