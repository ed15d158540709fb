package app.webview;

import android.net.Uri;

import app.provider.ValueProvider;
import tech.norrirex.elementedu.MainActivity;

/**
 * Yields the host of the fixed start origin, or an empty string if parsing gives none.
 */
public final class HostProvider implements ValueProvider {
    @Override public final Object get() {
        // reading the static field makes sure MainActivity is initialized
        int ensure = MainActivity.DEFAULT_INT;
        Uri uri = Uri.parse("https://app.example");
        String host = uri.getHost();
        if (host == null) host = "";
        return host;
    }
}
