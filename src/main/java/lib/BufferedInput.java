/*
 * Adds mark and reset2 support to a ByteSource that lacks it. At mark time it reads ahead into an
 * in-memory window, then serves reads, skips and available counts from that window until it is
 * used up, after which it falls back to the source. When the source supports marking itself, these
 * calls go straight to it.
 */
package lib;

import java.io.IOException;
import lombok.SneakyThrows;

public final class BufferedInput extends ByteSource {
  private final ByteSource source;
  private boolean passThrough = false;
  private byte[] buffer;
  /**
   * True when no window is active; it starts true so reads go straight to the source until the
   * first mark.
   */
  private boolean exhausted = true;
  private boolean sawEof = false;

  private int pos = 0;
  private int limit = 0;

  public BufferedInput(ByteSource source) {
    this.source = source;
    passThrough = source.markSupported();
  }

  @Override public int available() throws IOException {
    return exhausted || passThrough ? source.available() : limit - pos + MathUtils.max(0, source.available());
  }

  private boolean isBufferConsumed() {
    if (pos == limit) {
      exhausted = true;
      if (!sawEof) buffer = null; // after the end, reset2 rewinds into the buffer
      return true;
    }

    return false;
  }

  @Override public void close() {
    source.close();
  }

  @Override public synchronized void mark(int readlimit) {
    if (passThrough) source.mark(readlimit);
    else {
      try {
        int lim;
        // Reads ahead only what the unread window lacks: with readlimit 100 and 30 bytes still
        // unread, up to 70 more bytes are requested, and a negative difference clamps to 0.
        byte[] tmp = new byte[lim = MathUtils.max(0, readlimit - (limit - pos))];
        int sz = StreamCopier.readBlockFrom(source, tmp, 0, lim, false);

        // A short read means the source ended, so the window must survive being consumed for
        // reset2 to rewind into it.
        sawEof = sz < lim;
        buffer = (byte[]) ArrayUtils2.appendArray(buffer, pos, tmp, sz);
        limit = buffer == null ? 0 : buffer.length;
        pos = 0;
        exhausted = false;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  @Override public boolean markSupported() {
    return true;
  }

  @Override public int read() {
    return !exhausted && !passThrough && !isBufferConsumed() ? buffer[pos++] & 0xff : source.read();
  }

  @Override public int read(byte[] b, int off, int len) {
    if (!exhausted && !passThrough && !isBufferConsumed()) {
      int sz;
      System.arraycopy(buffer, pos, b, off, sz = MathUtils.min(len, limit - pos));
      pos = pos + sz;
      return sz;
    } else return source.read(b, off, len);
  }

  @SneakyThrows
  @Override public synchronized void reset2() {
    if (passThrough) source.reset2();
    else if (exhausted) {
      // Once the window has been dropped the marked bytes are gone, so only a window kept because
      // the source ended can be rewound; otherwise reset2 throws IOException.
      if (sawEof) {
        pos = 0;
        exhausted = false;
      } else throw new IOException();
    } else pos = 0;
  }

  @Override public long skip(long n) {
    if (!exhausted && !passThrough && !isBufferConsumed()) {
      long sz = MathUtils.min(n, limit - pos);
      pos = (int) (pos + sz);
      return sz;
    } else return source.skip(n);
  }
}
