/*
 * Compresses bytes written to it into the zlib format at a caller-chosen level and passes them to
 * the wrapped stream; a Deflater built with nowrap false emits the zlib header and Adler-32
 * trailer. Each write, flush and close forwards to deflateStream and rethrows any IOException
 * unchecked.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class DeflateSink
        extends AbstractDecoderBase {
    public final DeflaterOutputStream deflateStream;

    private DeflateSink(OutputStream out, Deflater deflater) {
        this.deflateStream = new DeflaterOutputStream(out, deflater);
    }

    private DeflateSink(OutputStream out, int level) {
        this(out, new Deflater(level, false));
    }

    public DeflateSink(OutputStream out, int level, byte unused) {
        this(out, level);
    }

    @Override
    public final void write(int b) {
        try {
            this.deflateStream.write(b);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void write(byte[] b, int offset, int size) {
        try {
            this.deflateStream.write(b, offset, size);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void flush() {
        try {
            // The stream is not in sync-flush mode, so this flushes the wrapped stream without
            // forcing out compressed data the deflater still holds.
            this.deflateStream.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void close() {
        try {
            // Finishes the compressed data and writes the trailer before closing the wrapped
            // stream.
            this.deflateStream.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
