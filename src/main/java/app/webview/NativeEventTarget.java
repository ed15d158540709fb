/*
 * One-method callback that passes an event name and an id onward.
 */
package app.webview;

/**
 * Receives native events for the page, such as speech progress.
 */
public interface NativeEventTarget {
    void forwardEvent(String event, String id);
}
