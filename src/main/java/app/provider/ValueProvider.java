package app.provider;

/**
 * No-argument producer. WorkerThread ignores the result and Lazy caches it.
 */
public abstract interface ValueProvider {
    Object get();
}
