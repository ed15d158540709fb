package app.provider;

/**
 * No-argument producer. BackgroundTask ignores the result and Lazy caches it.
 */
public abstract interface ValueProvider {
    Object get();
}
