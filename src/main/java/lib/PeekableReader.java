/*
 * Wraps another Reader with one character of lookahead. A peeked char is held until the next read,
 * skip or bulk read uses it first. mark is not supported, and checked exceptions from the wrapped
 * reader are rethrown unchecked. The inherited array is set to null, so reading relies on the
 * overridden methods.
 */
package lib;

import java.io.IOException;
import java.io.Reader;

public final class PeekableReader extends CharArrayReader {
    private final Reader reader;
    private int peeked = -1;
    public PeekableReader(final Reader reader) { super((char[])null); this.reader = reader; }
    @Override public final int peek() { try { return this.peeked >= 0 ? this.peeked : (this.peeked = reader.read()); } catch(final Throwable $) { throw sneakyThrow($); } }
    @Override public final boolean markSupported() { return false; }
    /**
     * A pending peeked char counts as one skipped, so skip(5) after a peek drops that char plus up
     * to 4 from the reader.
     */
    @Override public final long skip(long byteCount) throws IOException { long skipped = 0; if(this.peeked >= 0) { byteCount--; this.peeked = -1; skipped = 1; } return this.reader.skip(byteCount) + skipped; }
    @Override public final int read() { try { if(this.peeked >= 0) { final int p = this.peeked; this.peeked = -1; return p; } return this.reader.read(); } catch(final Throwable $) { throw sneakyThrow($); } }
    /**
     * The peeked char goes first and the rest is read after it; if the reader is already at its
     * end, 1 is returned for that char alone.
     */
    @Override public final int read(final char[] buffer, final int byteOffset, final int byteCount) throws IOException { if(peeked >= 0) { buffer[byteOffset] = (char)peeked; peeked = -1; final int n = reader.read(buffer, byteOffset + 1, byteCount - 1); return n < 0 ? 1 : n + 1; } return reader.read(buffer, byteOffset, byteCount); }
    @Override public final void close() { try { this.peeked = -1; this.reader.close(); } catch(final Throwable $) { throw sneakyThrow($); } }
    @SuppressWarnings("unchecked") private static <T extends Throwable>RuntimeException sneakyThrow(final Throwable t) throws T { throw (T)t; }
}
