package lib;

import java.io.IOException;

/**
 * Destination of bytes, written like an {@link java.io.OutputStream} but without checked
 * exceptions on the single-byte and range writes.
 */
public abstract class ByteSink
{
	public abstract void write(int b);

	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	public abstract void write(byte[] b, int off, int len);

	public void flush()
	{
	}

	public void close()
	{
	}
}
