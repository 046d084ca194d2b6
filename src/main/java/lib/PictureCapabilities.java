/*
 * Abstract hooks that answer capability questions from an int flag, an int mode, or an int with
 * two booleans.
 */
package lib;

public abstract class PictureCapabilities {
    protected abstract boolean supportsFlag(int p1);

    protected abstract boolean supportsMode(int p1);

    protected abstract boolean supportsFlags(int p1, boolean p2, boolean p3);
}
