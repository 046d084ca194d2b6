/*
 * Adapts an InputStream to ByteSource by forwarding each call; read, skip and close rethrow an
 * IOException unchecked through sneakyThrow, so callers need not declare it, while available and
 * reset2 still declare it.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;

/** {@link ByteSource} that reads an {@link InputStream}. */
public final class InputStreamSource extends ByteSource
{
	public final InputStream input;
	private final boolean closeInput;

	public InputStreamSource(InputStream input, boolean closeInput)
	{
		this.input = input;
		this.closeInput = closeInput;
	}

	@Override
	public int available() throws IOException
	{
		return input.available();
	}

	@Override
	public void close()
	{
		// With closeInput false the caller keeps ownership of the stream, so closing this source
		// leaves the stream open.
		if (!closeInput) return;
		try
		{
			input.close();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public void mark(int readLimit)
	{
		input.mark(readLimit);
	}

	@Override
	public boolean markSupported()
	{
		return input.markSupported();
	}

	@Override
	public int read()
	{
		try
		{
			// Returns -1 at the end of the stream, as InputStream does.
			return input.read();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		try
		{
			return input.read(b, off, len);
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public void reset2() throws IOException
	{
		input.reset();
	}

	@Override
	public long skip(long n)
	{
		try
		{
			return input.skip(n);
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}
}
