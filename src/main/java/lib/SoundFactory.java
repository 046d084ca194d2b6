/*
 * Final class implementing Renderable that declares no members and cannot be subclassed.
 */
package lib;

public final class SoundFactory implements Renderable {}
