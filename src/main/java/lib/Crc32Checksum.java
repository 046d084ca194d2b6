/*
 * Computes a CRC-32 with the reflected polynomial 0xedb88320, using a 256-entry table filled on
 * first update; crc holds the inverted running register, which getValue inverts back.
 */
package lib;

public final class Crc32Checksum extends Checksum
{
    private final int[] table;

    public Crc32Checksum()
    {
        this.table = new int[256];
    }

    public int crc = 0xffffffff;

    @Override
    public final int getValue()
    {
        return crc ^ 0xffffffff;
    }

    @Override
    public final void update(final byte[] bytes, int off, final int len)
    {
        final int end = off + len;

        // Builds the lookup table on first use.
        if (table[2] == 0)
        {
            // Entry 2 of a filled table is nonzero, so the check above runs this only once.
            for (int n = 0; n < 256; ++n)
            {
                int c = n;

                for (int k = 0; k < 8; ++k)
                {
                    if ((c & 1) == 1)
                    {
                        c = 0xedb88320 ^ c >>> 1;
                    }
                    else
                    {
                        c = c >>> 1;
                    }
                }

                table[n] = c;
            }
        }

        final int[] lookup = table;

        while (off < end)
        {
            // The low 8 bits of crc XOR the byte pick the table entry, which is XORed with crc
            // shifted right by 8.
            crc = lookup[(crc ^ bytes[off]) & 0xFF] ^ crc >>> 8;
            ++off;
        }
    }
}
