/*
 * Feeds one clip span into a render buffer. fillSamples takes the requested time relative to the
 * clip start and then to the offset set at construction. When the owning exporter accepts that
 * position, it records it on the exporter and asks the buffer to render. Otherwise the segment
 * stops itself. processFrame runs each active effect on the frame buffers before the base filter
 * sees the frame.
 */
package lib;

final class ClipSegment extends SeekableSampleFilter implements Task
{
	private final SceneExporter owner;
	private final IntList source;
	final ObjectList2 effects;
	private final long start;
	private final long length;

	ClipSegment(final SceneExporter j, final String file, final long position, long ts, long tl, final int i, final ObjectList2 fx, IntList source)
	{
		super(file, i);
		owner = j;
		start = ts;
		// length holds the span, not the end time; ts 100 and tl 400 give 300.
		length = tl - ts;
		effects = fx;
		this.source = source;
		this.initState();
		setOffset(position);
	}

	@Override
	@lombok.SneakyThrows
	public final void execute()
	{
		run2();
	}

	@Override
	public final boolean fillSamples(final AsyncRenderBuffer buf, final int disamb, final long time, final float[][] samples)
	{
		long pos, sample;

		// With start 100, offset 50 and time 400, sample is 300 and pos is 250, which is then
		// compared with length.
		if ((pos = (sample = time - start) - getOffset()) < length)
		{
			final SceneExporter onlyChild = this.owner;
			final boolean accepted;

			if (((onlyChild.active) && (pos < (onlyChild.limit))))
			{
				onlyChild.position = pos;
				accepted = true;
			}
			else accepted = false;

			if ((accepted)) return buf.tryRender(disamb, sample, samples, this.source);
		}

		// Reached when pos is at or past the span, or when the exporter is inactive or its limit
		// is reached.
		stop(true);
		return false;
	}

	@Override
	public final void processFrame(final Frame2 frame, final long position, final int pass)
	{
		int i = 0, count = effects.size();
		while (i < count)
		{
			if (((Effect) effects.get(i)).isActiveAt(position)) ((Effect) effects.get(i)).process(frame.buffers);
			i++;
		}

		super.processFrame(frame, position, pass);
	}

	@Override
	public final boolean isReady(Canvas2 c)
	{
		return (true);
	}
}
