package app.text;

/**
 * Declares no members of its own; everything comes from StringsBase.
 */
public abstract class AbstractEventSink extends StringsBase {
}
