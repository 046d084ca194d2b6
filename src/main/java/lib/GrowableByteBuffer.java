/*
 * Byte sink that writes into a public array and grows it on demand. count is the number of valid
 * bytes and remaining is the free space after them. Each write reserves room first, then copies
 * and moves count forward. Each growth adds at least the initial capacity (1024 when the
 * constructor gets zero or less). toByteArray copies out the used part; clear resets count but
 * keeps the array.
 */
package lib;

import java.util.Arrays;

public final class GrowableByteBuffer extends ByteSink {
    public byte[] data;
    public int count = 0;
    public int remaining = 0;
    private final int capacity;
    public GrowableByteBuffer(int c) { if(c <= 0) c = 1024; this.capacity = c; this.data = new byte[c]; this.remaining = this.capacity; }
    public GrowableByteBuffer() { this(-1); }
    public final void advance(final int n) { this.count += n; }
    /**
     * Makes room for the gap between the old and new count, then works remaining out again from
     * the array length.
     */
    public final void setCount(final int n) { this.ensureCapacity(n - this.count); this.count = n; this.remaining = this.data.length - n; }
    public final int trimTrailing(final String encoding) {
        int count = 0;
        switch(encoding) {
            case "ASCII": return 0;
            case "UTF-8":
            default: break;
        }
        final String s = new String(data, 0, this.count);
        // Counts trailing chars at or below a space in the decoded text and subtracts that from
        // count; for "ASCII" nothing is trimmed and 0 is returned.
        for(int i = s.length(); --i >= 0 && s.charAt(i) <= ' '; count++);
        this.count -= count;
        return count;
    }
    public final GrowableByteBuffer clear() { this.count = 0; this.remaining = this.data.length; return this; }
    public final byte[] toByteArray() { return Arrays.copyOf(this.data, this.count); }
    /**
     * The array grows unless remaining is strictly greater than n. For example, with length 1024,
     * count 1000 and n 50, the new length is 1024 + max(50, 1024) = 2048 and remaining becomes
     * 1048.
     */
    public final void ensureCapacity(final int n) { if(this.remaining > n) return; final byte[] old = this.data; System.arraycopy(old, 0, this.data = new byte[old.length + MathUtils.max(n, this.capacity)], 0, this.count); this.remaining = this.data.length - this.count; }
    /**
     * remaining drops by n before the copy, so the write itself only has to move count forward.
     */
    private void reserve(final int n) { this.ensureCapacity(n); this.remaining -= n; }
    @Override public final void write(final int b) { reserve(1); this.data[this.count] = (byte)b; this.count++; }
    @Override public final void write(final byte[] buffer) { this.write(buffer, 0, buffer.length); }
    @Override public final void write(final byte[] buffer, final int byteOffset, final int byteCount) { reserve(byteCount); System.arraycopy(buffer, byteOffset, this.data, this.count, byteCount); this.count += byteCount; }
    @Override public final void flush() { }
    @Override public final void close() { }
}
