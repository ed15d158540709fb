/*
 * Receives the page's answer to a back-press check. The answer "true" means the page handled the
 * press. Otherwise a first press shows an exit hint, and a second press within 2000 ms sends the
 * task to the background.
 */
package app.webview;

import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.widget.Toast;

import tech.norrirex.elementedu.MainActivity;
import tech.norrirex.elementedu.R;
import util.AppUtils;

public final class BackPressCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onReceiveValue(String value) {
        if (AppUtils.equalsSafe(value, "true")) return;
        long now = SystemClock.elapsedRealtime();
        // Presses at 10000 and 11500 ms differ by 1500 ms, which is under 2000, so the app leaves.
        // A second press at 12500 ms would instead show the hint again and restart the window.
        if (now - activity.lastBackPressAt < 2000) {
            activity.moveTaskToBack(true);
            return;
        }
        activity.lastBackPressAt = now;
        Toast.makeText(activity, R.string.exit_hint, Toast.LENGTH_SHORT).show();
    }
}
