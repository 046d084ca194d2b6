/*
 * Forwards each write, flush and close to the wrapped OutputStream; checked IOExceptions are
 * rethrown unchecked through ByteSource.sneakyThrow, except in write(byte[]), which declares it.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

/** {@link ByteSink} that writes to an {@link OutputStream}; closing it closes the stream. */
public final class OutputStreamSink extends ByteSink
{
	public final OutputStream output;

	public OutputStreamSink(OutputStream output)
	{
		this.output = output;
	}

	@Override
	public void write(int b)
	{
		try
		{
			output.write(b);
		}
		catch (IOException e)
		{
			throw ByteSource.sneakyThrow(e);
		}
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		try
		{
			output.write(b, off, len);
		}
		catch (IOException e)
		{
			throw ByteSource.sneakyThrow(e);
		}
	}

	@Override
	public void flush()
	{
		try
		{
			output.flush();
		}
		catch (IOException e)
		{
			throw ByteSource.sneakyThrow(e);
		}
	}

	@Override
	public void close()
	{
		try
		{
			// Closes the wrapped stream on every call; unlike InputStreamSource there is no flag
			// to leave it open.
			output.close();
		}
		catch (IOException e)
		{
			throw ByteSource.sneakyThrow(e);
		}
	}
}
