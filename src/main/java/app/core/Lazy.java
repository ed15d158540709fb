/*
 * Holds a value computed on first request by a HostProvider and cached afterwards. A volatile read
 * skips the lock once the value is set, and the field is checked again under a lock on this
 * instance, so concurrent first callers share a single computation.
 */
package app.core;

import app.webview.HostProvider;
import util.AppUtils;

import java.io.Serializable;

public final class Lazy implements Serializable {
    public volatile Object value;
    public HostProvider initializer;
    public final Object lock = this;

    public Lazy(HostProvider initializer) {
        this.initializer = initializer;
        this.value = LazyUninitialized.UNINITIALIZED;
    }

    public final Object getValue() {
        Object value = this.value;
        if (value != LazyUninitialized.UNINITIALIZED) return value;
        synchronized (lock) {
            Object current = this.value;
            if (current != LazyUninitialized.UNINITIALIZED) return current;
            HostProvider init = initializer;
            // The initializer is cleared only after a value is stored, so it is null here only
            // when the constructor received null.
            if (init == null) {
                NullPointerException e = new NullPointerException();
                AppUtils.sanitizeStackTrace(e);
                throw e;
            }
            // If get() throws, value stays unset and the initializer is kept, so the next call
            // tries again.
            Object created = init.get();
            this.value = created;
            this.initializer = null;
            return created;
        }
    }

    @Override public final String toString() {
        if (value != LazyUninitialized.UNINITIALIZED) return String.valueOf(getValue());
        return "Lazy value not initialized yet.";
    }
}
