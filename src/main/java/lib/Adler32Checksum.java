/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into two running sums and
 * getValue packs them, highSum in the upper 16 bits, so updates over consecutive slices match one
 * update over the whole.
 */
package lib;

public final class Adler32Checksum extends Checksum
{
    private int lowSum;
    private int highSum;

    public Adler32Checksum()
    {
        lowSum = 1;
        highSum = 0;
    }

    @Override
    public final int getValue()
    {
        return highSum << 16 | lowSum;
    }

    @Override
    public final void update(final byte[] bytes, int offset, int length)
    {
        while (length > 0)
        {
            final int toProcess;

            // Chunks of at most 3800 bytes keep highSum within int range before the modulo by
            // 65521.
            toProcess = length > 3800 ? 3800 : length;
            length -= toProcess;

            for (int processed = toProcess; --processed >= 0;)
            {
                lowSum = lowSum + (bytes[offset++] & 255);
                highSum = highSum + lowSum;
            }

            lowSum = lowSum % 0xFFF1;
            highSum = highSum % 0xFFF1;
        }
    }
}
