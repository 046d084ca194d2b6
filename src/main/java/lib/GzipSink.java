/*
 * Gzip-compresses written bytes into the given stream at level 2 through FastGzipOutputStream. It
 * forwards each write, flush and close, and rethrows any IOException unchecked so these overrides
 * declare no checked exception.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

public final class GzipSink
        extends AbstractDecoderBase {
    public final FastGzipOutputStream gzipStream;

    public GzipSink(OutputStream out) throws IOException {
        // The gzip header is written here, so an I/O failure on the wrapped stream surfaces from
        // this constructor.
        this.gzipStream = new FastGzipOutputStream(out);
    }

    @Override
    public final void write(int b) {
        try {
            this.gzipStream.write(b);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void write(byte[] b, int offset, int size) {
        try {
            this.gzipStream.write(b, offset, size);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void flush() {
        try {
            this.gzipStream.flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void close() {
        try {
            // Writes the gzip trailer of CRC-32 and input length before closing the wrapped
            // stream.
            this.gzipStream.close();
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
