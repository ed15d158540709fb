/*
 * Supplies the host parsed from the fixed base URL, or an empty string if none is found; Lazy
 * caches the result.
 */
package app.webview;

import android.net.Uri;

import app.provider.ValueProvider;

public final class HostProvider implements ValueProvider {
    @Override public final Object get() {
        Uri uri = Uri.parse("https://app.example");
        String host = uri.getHost();
        if (host == null) host = "";
        return host;
    }
}
