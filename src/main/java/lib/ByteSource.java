package lib;

import java.io.EOFException;
import java.io.IOException;

/**
 * Source of bytes, read like an {@link java.io.InputStream} but without checked exceptions
 * on reading; {@link #reset2()} returns to the last {@link #mark(int)}.
 */
public abstract class ByteSource
{
	/** Number of bytes that can be read without blocking. */
	public int available() throws IOException
	{
		return 0;
	}

	public abstract void close();

	public void mark(int readLimit)
	{
	}

	public boolean markSupported()
	{
		return false;
	}

	/** Next byte (0-255), or -1 at the end. */
	public abstract int read();

	public int read(byte[] b)
	{
		return read(b, 0, b.length);
	}

	/** Up to len bytes into b, or -1 at the end. */
	public abstract int read(byte[] b, int off, int len);

	public void reset2() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	public long skip(long n)
	{
		long done = 0L;
		while (done < n && read() >= 0)
		{
			done++;
		}
		return done;
	}

	/** Reads exactly len bytes into buf; throws EOFException when the source ends first. */
	public byte[] readFully(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			int n = read(buf, off, len);
			if (n < 0) throw sneakyThrow(new EOFException());
			off += n;
			len -= n;
		}
		return buf;
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}

	/** The {@link Canvas} that draws on the AWT graphics; null when there are none (a window not shown yet). */
	public static Canvas wrapGraphics(java.awt.Graphics g)
	{
		return g == null ? null : new AwtCanvas((java.awt.Graphics2D) g);
	}
}
