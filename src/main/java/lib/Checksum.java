/*
 * Base for checksums; the whole-array update delegates to the ranged update over every byte.
 */
package lib;

public abstract class Checksum
{
    public abstract int getValue();

    public final void update(final byte[] bytes)
    {
        update(bytes, 0, bytes.length);
    }

    public abstract void update(final byte[] bytes, final int off, final int len);
}
