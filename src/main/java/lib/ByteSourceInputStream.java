/*
 * Adapts a ByteSource to InputStream, forwarding each call unchanged. Reset maps to reset2, which
 * throws IOException unless the source overrides it.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;

/** {@link InputStream} that reads a {@link ByteSource}. */
public final class ByteSourceInputStream extends InputStream
{
	public final ByteSource source;
	private final boolean closeSource;

	public ByteSourceInputStream(ByteSource source, boolean closeSource)
	{
		this.source = source;
		this.closeSource = closeSource;
	}

	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	@Override
	public void close()
	{
		// Without closeSource, close does nothing and leaves the source open for whoever owns it.
		if (closeSource) source.close();
	}

	@Override
	public synchronized void mark(int readLimit)
	{
		source.mark(readLimit);
	}

	@Override
	public boolean markSupported()
	{
		return source.markSupported();
	}

	@Override
	public int read()
	{
		return source.read();
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		return source.read(b, off, len);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		source.reset2();
	}

	@Override
	public long skip(long n)
	{
		return source.skip(n);
	}
}
