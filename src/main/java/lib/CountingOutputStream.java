/*
 * Passes every write, flush and close straight to the wrapped stream, and keeps a running total of
 * bytes written in the public count field.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {

    private final OutputStream out;

    public long count;

    public CountingOutputStream(OutputStream out) {
        this.count = 0L;
        this.out = out;
        this.count = 0L;
    }

    @Override
    public final void close() throws IOException {
        this.out.close();
    }

    @Override
    public final void write(int b) throws IOException {
        this.out.write(b);
        this.count += 1L;
    }

    @Override
    public final void write(byte[] b, int offset, int length) throws IOException {
        this.out.write(b, offset, length);
        // The count grows only after the delegate returns, so a write that throws leaves it
        // unchanged.
        this.count += length;
    }

    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }
}
