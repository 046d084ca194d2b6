package lib;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Bytes of a {@link RandomAccessFile}, read through an optional read-ahead buffer
 * ({@link #fillBuffer(int)}); {@link #seekTo(long)} moves the file position and drops it.
 */
public final class RandomAccessStream extends ByteSource {

	public final RandomAccessFile file;
	/** Read-ahead bytes (unread from {@code pos} to {@code count}); null when reads go to the file. */
	public byte[] buffer;
	private int pos, count;

	public RandomAccessStream(RandomAccessFile file) {
		this.file = file;
	}

	public final void seekTo(long position) {
		try {
			this.file.seek(position);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		this.pos = this.count = 0;
	}

	/** Reads up to n more bytes of the file ahead, after the ones not read yet. */
	public final void fillBuffer(int n) {
		try {
			final int left = this.buffer == null ? 0 : this.count - this.pos;
			byte[] b = this.buffer;
			if (b == null || b.length < left + n) {
				b = new byte[left + n];
			}
			if (left > 0) {
				System.arraycopy(this.buffer, this.pos, b, 0, left);
			}
			int end = left, read;
			while (end < left + n && (read = this.file.read(b, end, left + n - end)) > 0) {
				end += read;
			}
			this.buffer = b;
			this.pos = 0;
			this.count = end;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public final int available() {
		return this.buffer == null ? 0 : this.count - this.pos;
	}

	@Override
	public final int read() {
		if (this.buffer != null && this.pos < this.count) {
			return this.buffer[this.pos++] & 0xFF;
		}
		try {
			return this.file.read();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public final int read(byte[] b, int off, int len) {
		int done = 0;
		if (this.buffer != null && this.pos < this.count) {
			done = Math.min(len, this.count - this.pos);
			System.arraycopy(this.buffer, this.pos, b, off, done);
			this.pos += done;
			if (done == len) {
				return done;
			}
		}
		try {
			final int read = this.file.read(b, off + done, len - done);
			if (read < 0) {
				return done == 0 ? -1 : done;
			}
			return done + read;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Big-endian int. */
	public final int readInt() {
		final int a = read(), b = read(), c = read(), d = read();
		if ((a | b | c | d) < 0) {
			throw sneakyThrow(new EOFException());
		}
		return (a << 24) | (b << 16) | (c << 8) | d;
	}

	@Override
	public final void close() {
		try {
			this.file.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
}
