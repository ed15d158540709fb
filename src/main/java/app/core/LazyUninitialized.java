/*
 * Enum of two constants with no fields or behaviour of their own.
 */
package app.core;

/**
 * Marker values: UNINITIALIZED is Lazy's value before the first getValue, UNIT a result that
 * carries nothing.
 */
public enum LazyUninitialized {
    UNINITIALIZED,
    UNIT
}
