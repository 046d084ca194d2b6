/*
 * Reader over a fixed char array, using one position index together with mark and reset. It adds
 * helpers to peek, scan for a character and read line by line. read returns -1 once position
 * reaches the array length, and bulk read and skip never go past what remains. The CharBuffer
 * constructor allocates an array of the buffer's length and copies its chars into it.
 */
package lib;

import java.io.IOException;
import java.io.Reader;

public class CharArrayReader extends Reader {
    private final char[] chars;
    private int position = 0;
    private int mark = 0;
    public CharArrayReader(final char[] chars) { this.chars = chars; }
    public CharArrayReader(final CharSequence chars) { this(chars.toString().toCharArray()); }
    public CharArrayReader(final CharBuffer chars) { this(new char[chars.length]); chars.copyChars(this.chars, 0, chars.length); }
    public int peek() { return position >= this.chars.length ? -1 : chars[position]; }
    /**
     * Consumes chars up to and including the first match and returns how many came before it; with
     * no match the reader ends up at the end and -1 is returned.
     */
    public final int indexOf(final char c) { for(int i = 0, r; (r = read()) >= 0; i++) if(r == c) return i; return -1; }
    @Override public void close() { }
    /**
     * Appended lines keep their newline. At end of data it returns false, even if part of a last
     * line was appended before that.
     */
    public final boolean readLineInto(final CharBuffer dest, final boolean reset) {
        if(reset) dest.setLength(0);
        for(int c;;) {
            if((c = read()) < 0) return false;
            dest.appendRepeat((char)c, 1);
            if(c == '\n') return true;
        }
    }
    /**
     * The skip is cut to what remains, so skip(10) with 3 chars left moves 3 and returns 3.
     */
    @Override public long skip(final long byteCount) throws IOException { final int s = (int)MathUtils.min(byteCount, this.chars.length - position); position += s; return s; }
    @Override public boolean markSupported() { return true; }
    @Override public void mark(final int r) { this.mark = this.position; }
    @Override public void reset() { this.position = this.mark; }
    @Override public int read() { return this.position == this.chars.length ? -1 : this.chars[this.position++]; }
    /**
     * The count is cut only when the request exceeds what remains. -1 comes back only for a
     * nonzero request at the end; a zero request returns 0.
     */
    @Override public int read(final char[] buffer, final int byteOffset, int byteCount) throws IOException { if(byteCount > chars.length - position) { if(position == chars.length) return -1; byteCount = chars.length - position; } System.arraycopy(this.chars, this.position, buffer, byteOffset, byteCount); position += byteCount; return byteCount; }
}
