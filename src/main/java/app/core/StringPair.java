/*
 * Immutable pair of strings compared by value.
 */
package app.core;

import java.io.Serializable;

public final class StringPair implements Serializable {
    public final String first;
    public final String second;

    public StringPair(String first, String second) { this.first = first; this.second = second; }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringPair)) return false;
        StringPair other = (StringPair) o;
        // Both components must be non-null, since equals and hashCode dereference them.
        return first.equals(other.first) && second.equals(other.second);
    }

    /**
     * For example ("a","b") gives 31*97 + 98 = 3105.
     */
    @Override public final int hashCode() { return 31 * first.hashCode() + second.hashCode(); }

    @Override public final String toString() { return "(" + first + ", " + second + ")"; }
}
