package app.webview;

import android.view.View;

import tech.norrirex.elementedu.MainActivity;

public final class LongClickBlocker implements View.OnLongClickListener {
    @Override public final boolean onLongClick(View v) {
        // reading the static field makes sure MainActivity is initialized
        int ensure = MainActivity.DEFAULT_INT;
        // Returning true consumes the event and blocks the WebView's default long-press behavior.
        return true;
    }
}
