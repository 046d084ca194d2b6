/*
 * Serves bytes from an in-memory array as a ByteSource, reading from a position that runs up to a
 * fixed limit equal to the array length. Each read moves pos forward. mark records pos and reset2
 * restores it, so data can be read again without copying. readFully copies exactly the requested
 * bytes, or throws EOFException unchecked.
 */
package lib;

import java.io.EOFException;

public final class ByteArrayInput extends ByteSource {
    private final byte[] bytes;
    private final int limit;
    private int mark = 0;
    private int pos = 0;
    private ByteArrayInput(final byte[] buffer, final int limit) { this.bytes = buffer; this.limit = limit; this.pos = 0; }
    public ByteArrayInput(final byte[] buffer) { this(buffer, buffer.length); }
    @Override public final boolean markSupported() { return true; }
    @Override public final int available() { return this.limit - this.pos; }
    @Override public final void mark(final int r) { this.mark = this.pos; }
    @Override public final void reset2() { this.pos = this.mark; }
    /**
     * The & 0xff mask returns bytes as 0..255, which keeps -1 free to mean end of data.
     */
    @Override public final int read() { return pos < limit ? bytes[pos++] & 0xff : -1; }
    /**
     * A zero count returns 0 before the end check, so 0 comes back even at the end; otherwise the
     * count is cut to what remains, so asking for 10 with 4 left copies 4 and returns 4.
     */
    @Override public final int read(final byte[] buffer, final int byteOffset, int byteCount) { if(byteCount == 0) return 0; if(pos >= limit) return -1; final int avail; if((avail = available()) < byteCount) byteCount = avail; System.arraycopy(this.bytes, this.pos, buffer, byteOffset, byteCount); this.pos += byteCount; return byteCount; }
    @Override public final int read(final byte[] buffer) { return this.read(buffer, 0, buffer.length); }
    /**
     * Space is checked before copying, so a request that is too long leaves pos unchanged when it
     * throws.
     */
    @Override public final byte[] readFully(final byte[] buffer, final int byteOffset, final int byteCount) { try { if(available() < byteCount) throw new EOFException(); System.arraycopy(this.bytes, this.pos, buffer, byteOffset, byteCount); this.pos += byteCount; return buffer; } catch(final Throwable $) { throw sneakyThrow($); } }
    /**
     * Rethrows any Throwable, checked ones included, without declaring it, because the cast to T
     * is erased at runtime.
     */
    @SuppressWarnings("unchecked") static <T extends Throwable>RuntimeException sneakyThrow(final Throwable t) throws T { throw (T)t; }
    @Override public final void close() { }
}
