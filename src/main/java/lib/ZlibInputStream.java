/*
 * Reads a zlib stream: the constructor consumes and validates the two-byte header, writeOutput
 * feeds byte blocks into an Adler-32 checksum, and readTrailer compares that sum with the trailer.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ZlibInputStream
        extends DeflateInputStream {

    private int windowSize = -1;
    private Checksum checksum;

    public ZlibInputStream(InputStream in) throws UnsupportedEncodingException {
        super(in);

        try {
            int byte1 = in.read();
            int byte2 = in.read();

            // End of input before two bytes, or a compression method other than 8, is rejected.
            if (byte2 < 0 || (byte1 & 0xf) != 0x8)
                throw new UnsupportedEncodingException();
            int value = ((byte1 & 0xff) << 8) | (byte2 & 0xff);
            // The big-endian header word must be a multiple of 31; for example, 0x78 0x9C gives
            // 30876, which is 31 × 996.
            if (value % 31 != 0)
                throw new UnsupportedEncodingException();

            // Bit 0x20 is the preset-dictionary flag; such headers are rejected.
            if ((value & 0x20) != 0)
                throw new UnsupportedEncodingException();

            // For 0x789C, bits 6-7 give 2, so windowSize becomes (2 << 1) + 1 = 5; results are
            // always odd, from 1 to 7.
            this.windowSize = value >> 6;
            this.windowSize &= 0x3;
            this.windowSize = (this.windowSize << 1) + 1;
            this.checksum = new Adler32Checksum();
        } catch (IOException e) {
            // Header rejections land here too, since UnsupportedEncodingException is an
            // IOException, but the same object is rethrown.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected final void writeOutput(byte[] out, int size, int offset) {
        if (this.checksum != null)
            this.checksum.update(out, size, offset);
    }

    @Override
    protected final boolean readTrailer() throws IOException {
        if (this.checksum == null) {
            this.readBits(32L);
            return true;
        }
        int checksumValue = this.checksum.getValue();
        // Operands are evaluated left to right, so the first byte read lands in bits 24-31,
        // matching the big-endian trailer.
        return checksumValue == ((this.readBits(8L) << 24)
                | (this.readBits(8L) << 16)
                | (this.readBits(8L) << 8)
                | this.readBits(8L));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
