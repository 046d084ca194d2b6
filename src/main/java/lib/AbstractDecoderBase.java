/*
 * Abstract subclass of ByteSink that declares no members of its own, so subclasses get everything
 * from ByteSink.
 */
package lib;

public abstract class AbstractDecoderBase extends ByteSink {}
