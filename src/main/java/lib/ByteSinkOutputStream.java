/*
 * Adapts a ByteSink to OutputStream, passing writes and flushes straight through to the sink.
 */
package lib;

import java.io.OutputStream;

/** {@link OutputStream} that writes to a {@link ByteSink}. */
public final class ByteSinkOutputStream<T extends ByteSink> extends OutputStream
{
	public final T sink;
	private final boolean closeSink;

	public ByteSinkOutputStream(T sink, boolean closeSink)
	{
		this.sink = sink;
		this.closeSink = closeSink;
	}

	@Override
	public void write(int b)
	{
		sink.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		sink.write(b, off, len);
	}

	@Override
	public void flush()
	{
		sink.flush();
	}

	@Override
	public void close()
	{
		// Without closeSink, closing only flushes, so buffered bytes go out and the sink stays
		// open for its owner.
		if (closeSink) sink.close();
		else sink.flush();
	}
}
