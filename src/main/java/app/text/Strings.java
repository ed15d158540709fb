/*
 * Static text helpers; truncate returns the same string object when its length is at most max, and
 * sanitize delegates to String.trim.
 */
package app.text;

public abstract class Strings {
    /** Keeps the first max characters. */
    public static String truncate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** Trims leading and trailing white space. */
    public static CharSequence sanitize(String text) {
        return text.trim();
    }
}
