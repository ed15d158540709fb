/*
 * Provider that builds a JSON log entry from a tag and message, with an empty stack-trace field,
 * and sends it with AppUtils.postLog.
 */
package app.webview;

import org.json.JSONObject;

import app.core.LazyUninitialized;
import app.provider.ValueProvider;
import util.AppUtils;

public final class LogTask implements ValueProvider {
    public final String tag;
    public final String message;

    public LogTask(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override public final Object get() {
        try {
            JSONObject entry = AppUtils.buildCrashLog(tag, message, "");
            String json = entry.toString();
            AppUtils.requireNotNull(json, "toString(...)");
            // A failure in building or posting is dropped, so the thread running this task ends
            // normally.
            AppUtils.postLog(json);
        } catch (Exception ex) {
            // ignore
        }
        // WorkerThread discards this return value.
        return LazyUninitialized.UNIT;
    }
}
