/*
 * Resolves the UTF-8 charset once at class load and exposes it as UTF_8.
 */
package app.text;

import util.AppUtils;

import java.nio.charset.Charset;

public abstract class Charsets {
    public static final Charset UTF_8;

    static {
        Charset charset = Charset.forName("UTF-8");
        AppUtils.requireNotNull(charset, "forName(...)");
        UTF_8 = charset;
        // These results are discarded. Charset.forName throws if a name is unsupported, so the
        // calls only confirm that the standard charsets resolve.
        AppUtils.requireNotNull(Charset.forName("UTF-16"), "forName(...)");
        AppUtils.requireNotNull(Charset.forName("UTF-16BE"), "forName(...)");
        AppUtils.requireNotNull(Charset.forName("UTF-16LE"), "forName(...)");
        AppUtils.requireNotNull(Charset.forName("US-ASCII"), "forName(...)");
        AppUtils.requireNotNull(Charset.forName("ISO-8859-1"), "forName(...)");
    }
}
