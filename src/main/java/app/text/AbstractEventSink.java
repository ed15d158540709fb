package app.text;

/**
 * Declares no members of its own; everything comes from Strings.
 */
public abstract class AbstractEventSink extends Strings {
}
