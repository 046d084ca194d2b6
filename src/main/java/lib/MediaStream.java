package lib;

import java.io.IOException;
import java.util.Iterator;

import org.bytedeco.ffmpeg.global.avformat;

public final class MediaStream extends SeekableSampleFilter implements Runnable
{
	private final ExportCallbacks callbacks;
	final Layer item;
	IntList videoSource;
	IntList audioSource;
	private boolean mediaFlag;
	long timeOffset = 0L;
	volatile boolean running = false;
	private final SortedMap handlers = new FlexMap();
	private FrameRateOption limiter = null;
	private final ObjectList2 effects = new ObjectList();
	private Effect[] videoFilters;
	private Effect[] audioFilters;
	private volatile long elapsedMs = 0L;

	public MediaStream(final ExportCallbacks m, final Layer t, final int index, int audioRate, int channels)
	{
		super(t.getFile().getAbsolutePath(), index);
		this.callbacks = m;
		this.item = t;
		setOffset(t.startTime);
		wrapAround = (t.limit > t.length);
		swapBuffers();

		switch (t.getTypeCode())
		{
			case 97:
			{
				this.mediaFlag = true;

				setup(((Clip) t).index2, ((Clip) t).rows, channels);
				initSource(audioRate);
				break;
			}

			case 115:
			{
				this.mediaFlag = false;

				setMode(((Clip) t).index2);
				final MediaStream self = this;

				final FormatProbe av;
				(av = new FormatProbe()).open(t.getFile().getAbsolutePath());
				final int streamIdx;

				if ((streamIdx = av.findStream(0)) >= 0)
				{
					self.openSource();
					self.configure(av.getStream(streamIdx));
				}
				else self.initState();

				// The probe context is closed whether or not a stream was found.
				avformat.avformat_close_input(av.context);
				break;
			}

			case 118:
			{
				this.mediaFlag = true;

				configure(((Clip) (ScaledClip) t).label, ((Clip) t).index2);
				openSource();
				break;
			}
		}

		dispatch(handlers, 102);
	}

	private void initSource(final int rate)
	{
		this.audioSource = AsyncRenderBuffer.createMatrix(getChannels(), rate, 1.0F);
	}

	@Override
	public final boolean isMedia()
	{
		return (this.mediaFlag);
	}

	final void startThread(final String project)
	{
		refresh(handlers);

		final Thread thread;
		(thread = new Thread(this))
				.setName(new StringBuilder(String.valueOf(project)).append("_").append((char) this.item.getTypeCode()).append("_").append(Integer.toHexString(index)).toString());
		// Daemon, so this thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public final void onFrame(final Frame2 frame)
	{
		super.onFrame(frame);
		if ((!this.started)) return;
		this.running = true;
		this.callbacks.onAdd(this.item, this.index);
	}

	@Override
	public final boolean isReady(Canvas2 canvas)
	{
		final boolean response = super.isReady(canvas);
		this.callbacks.onRemove(this.item, this.index);
		return (response);
	}

	@Override
	public final void close()
	{
		// Callbacks are told first, and running is cleared only after super.close returns.
		this.callbacks.onStop(this.index);
		super.close();
		this.running = false;
	}

	@Override
	public final void run()
	{
		try
		{
			run2();
		}
		catch (final Exception e)
		{
			// run2 declares no checked exceptions, yet they can still reach this point
			if (e instanceof IOException) Log.log((byte) 4, (IOException) e);
			else if (!(e instanceof InterruptedException)) throw e;
		}
	}

	@Override
	public final boolean fillSamples(final AsyncRenderBuffer buf, final int disamb, final long timestamp, final float[][] samples)
	{
		return (buf.tryRender(disamb, timestamp, samples, this.audioSource));
	}

	private static void registerDefaults(final Traversable p, final SortedMap map)
	{
		final int[] types =
		{ 118, 97, 105, 115, 99, 102, 112 };
		for (final Effect effect : (Iterable<Effect>) p.elements())
		{
			int i = 0, length = types.length;
			final int[] t = types;
			int t2;
			while (i < length)
			{
				// Each effect is registered once under every type it supports.
				if ((effect.supportsType(t2 = t[i]))) ProgressTracker.addToList(map, Integer.valueOf(t2), 32, effect);
				i++;
			}
		}
	}

	final void swapBuffers()
	{
		// Cleared before re-registering. Only layoutVideo sets it again, and only when a
		// FrameRateOption is present.
		this.limiter = null;

		this.handlers.copy2();
		registerDefaults(this.item.children, this.handlers);

		// Before start, the constructor dispatches itself, so a refresh here would run too early.
		if ((this.started)) refresh(this.handlers);
	}

	private void dispatch(final SortedMap map, final int type)
	{
		final boolean paused;
		// Output is paused only while started and when no sync is required, and it is resumed
		// after the handlers have run.
		if ((paused = (this.started) && (isSyncRequired() ? false : true))) pauseOutput();

		clearVideoFilters();
		clearAudioFilters();

		final ObjectList2 list;
		if ((list = (ObjectList2) map.get(Integer.valueOf(type))) != null)
		{
			final Iterator<Effect> it = list.elements().iterator();
			while ((it.hasNext())) it.next().process(this, this.item.getTypeCode());
		}
		if ((paused)) resumeOutput();
	}

	private void layoutVideo(final ObjectList2 list, final ObjectList2 genericEffects, final Dimension2 size)
	{
		int w = size.width, h = size.height, cropWidth = w, cropHeight = h;
		int left = 0, top = 0, cropX = 0, cropY = 0, bg = new ChannelOption().value;

		this.effects.clear();
		boolean hasCrop = false;

		for (final Effect effect : (Iterable<Effect>) list.elements())
		{
			final Effect current;
			if ((current = effect) instanceof PlaceEffect)
			{
				final PlaceEffect mask;
				left = (mask = (PlaceEffect) current).offsetX;
				top = mask.offsetY;
				// From here w and h hold the right and bottom edges, not sizes. Offset 10 with
				// width 100 gives w = 110.
				w = left + mask.width;
				h = top + mask.height;
			}
			else if ((current instanceof OverlayMaskFilter))
			{
				hasCrop = true;
				final OverlayMaskFilter crop;
				cropX = (crop = (OverlayMaskFilter) current).offsetX;
				cropY = crop.offsetY;

				cropWidth = cropX + crop.widthMode;
				cropHeight = cropY + crop.heightMode;
			}
			else if ((current instanceof ChannelOption)) bg = ((ChannelOption) current).value;
			else if ((current instanceof FrameRateOption)) this.limiter = (FrameRateOption) current;
			else if ((current instanceof CompressorCurve)) this.effects.add((CompressorCurve) current);
		}

		if (!hasCrop)
		{
			cropWidth = w - left;
			cropHeight = h - top;
		}

		final int visibleWidth = cropWidth - cropX, visibleHeight = cropHeight - cropY;
		// The crop size is used as the decode range only when placement is untouched and the crop
		// is smaller in at least one dimension, without being larger in the other.
		if ((left == 0) && (top == 0) && (w == size.width) && (h == size.height)
				&& ((visibleWidth < size.width && visibleHeight <= size.height) || (visibleHeight < size.height && visibleWidth <= size.width)))
		{
			w = visibleWidth;
			h = visibleHeight;
			setRange(visibleWidth, visibleHeight);
		}
		else setRange(w - left, h - top); // decoded at the size of its place in the scene
		this.callbacks.onLayout(this.item, this.index, left, top, w, h, cropX, cropY, cropWidth, cropHeight, 0, 0, 0, 0, null, bg, genericEffects);
	}

	private void setupAudioChain(final ObjectList2 list, final ObjectList2 allEffects, final int rate)
	{
		initSource(rate);
		for (final Effect effect : (Iterable<Effect>) list.elements())
		{
			final Effect current;
			if ((current = effect) instanceof GridPanel)
			{
				((GridPanel) current).initGrid(((Clip) this.item).rows, rate);
				this.videoSource = ((GridPanel) current).valueGrid;
				// Deep copy, so the audio source does not share storage with the grid kept in
				// videoSource.
				this.audioSource = (IntList) ProgressTracker.deepCopy((Object) this.videoSource);
			}
			else if ((current instanceof CompressorCurve)) this.effects.add((CompressorCurve) current);
		}

		// Set to null when empty so the per-frame loop in processFrame is skipped.
		if (allEffects.isEmpty()) this.videoFilters = null;
		else this.videoFilters = (Effect[]) allEffects.toArray(new Effect[allEffects.size()]);
	}

	private void setupSubtitles(final ObjectList2 list, final ObjectList2 allEffects, final ExportCallbacks m)
	{
		for (final Effect effect : (Iterable<Effect>) list.elements())
		{
			final Effect current;
			if ((current = effect) instanceof FontChooserField)
			{
				final FontChooserField v;
				// The "Default" font is passed on as a null name.
				if ("Default".equals((v = (FontChooserField) current).fontName)) m.onText(this.index, null, v.fontSize, v.scale);
				else m.onText(this.index, v.fontName, v.fontSize, v.scale);
			}
			else if ((current instanceof PositionSettings))
			{
				final PositionSettings u;
				m.onGeometry(this.index, (u = (PositionSettings) current).offsetX, u.offsetY, u.scaleX, u.scaleY);
			}
			else if ((current instanceof CompressorCurve)) this.effects.add((CompressorCurve) current);
		}

		if (allEffects.isEmpty()) this.audioFilters = null;
		else this.audioFilters = (Effect[]) allEffects.toArray(new Effect[allEffects.size()]);
	}

	private static ObjectList2 getOrCreateList(final SortedMap map, final int i)
	{
		ObjectList2 list;
		if ((list = (ObjectList2) map.get(Integer.valueOf(i))) == null)
		{
			// A missing list is created and stored, so callers always get a non-null list.
			list = new ObjectList(0);
			map.put(Integer.valueOf(i), list);
		}
		else list.trim();
		return (list);
	}

	private void refresh(final SortedMap map)
	{
		dispatch(map, 112);

		if (!this.mediaFlag)
		{
			if ((hasSubtitles())) setupSubtitles(getOrCreateList(map, 99), getOrCreateList(map, 115), this.callbacks);
		}
		else if ((buffering))
		{
			layoutVideo(getOrCreateList(map, 99), getOrCreateList(map, 118), source.getFrameSize(new Dimension2(), getChannelCount()));
		}
		else if ((this.looping)) setupAudioChain(getOrCreateList(map, 99), getOrCreateList(map, 97), this.callbacks.getAudioTrack());

		this.effects.trim();
	}

	@Override
	public final void advance(long microseconds, boolean flag)
	{
		// Resets the limiter's schedule on every seek.
		if ((this.limiter != null)) this.limiter.nextTime = 0.0;
		double seconds = microseconds / 1000.0D + this.item.trimStart;

		int i = 0, count = this.effects.size();
		while (i < count)
		{
			final CompressorCurve curve;
			// Piecewise time map per curve, with t2 as the end of the scaled span. Values up to t1
			// pass unchanged. Between t1 and t2 the offset past t1 is multiplied by gamma and
			// truncated to a whole number. Past t2 the scaled span is added and the rest runs at
			// rate 1. Example: start 10, end 30, gamma 2 gives t2 = 20; 15 maps to 20 and 25 maps
			// to 35. A negative end makes t2 negative, so every value past t1 is scaled.
			final double requested = seconds, t1 = (curve = (CompressorCurve) this.effects.get(i)).start, t2 = curve.end < 0L ? curve.end : t1 + (curve.end - t1) / curve.gamma;
			seconds = (requested) > t1 ? ((t2) < 0.0D) || ((requested) <= (t2)) ? t1 + (long) ((requested - t1) * curve.gamma) : t1 + (long) ((t2 - t1) * curve.gamma) + (requested - t2) : requested;
			i++;
		}

		super.advance(Math.round(seconds * 1000.0D), flag);
	}

	@Override
	public final long getTimeMicros()
	{
		// Removes the trim offset so callers see time relative to the trimmed start.
		return (super.getTimeMicros() - (this.item.trimStart * 1000L));
	}

	@Override
	public final Frame2 readFrame(final Canvas2 canvas, final boolean grayscale, final boolean disabled, final boolean params, final boolean regulated, final boolean yielded)
	{
		final Frame2 frame;
		if ((frame = super.readFrame(canvas, grayscale, disabled, params, regulated, yielded)) == null) return (null);

		double seconds;
		// A frame at or past the item limit ends output, in the same way as a missing frame.
		if ((seconds = this.elapsedMs + frame.timestamp / 1000L) >= this.item.limit) return (null);
		seconds -= this.item.trimStart;

		int i = 0, count = this.effects.size();
		while (i < count)
			seconds = ((CompressorCurve) this.effects.get(i++)).compress(seconds);
		frame.timestamp = Math.round(seconds * 1000.0D);
		return (frame);
	}

	@Override
	public final void emitVideo(final Frame2 frame, final long ratio)
	{
		if (!this.mediaFlag) return;
		// A frame taken by the limiter is dropped instead of being sent on.
		if ((this.limiter == null) || (!this.limiter.handleEvent(frame, ratio))) this.callbacks.onVideoFrame(this.index, ratio + getOffset(), this, frame);
	}

	@Override
	public final void emitAudio(final Frame2 frame, final long ratio)
	{
		if ((this.audioFilters != null))
		{
			int i = 0, length = this.audioFilters.length;
			while (i < length)
			{
				// The first active filter that handles the frame consumes it, and the frame is
				// then not forwarded.
				if (((this.audioFilters[i].isActiveAt(ratio))) && (this.audioFilters[i].handleEvent(frame, ratio))) return;
				i++;
			}
		}

		this.callbacks.onAudioFrame(this.index, ratio + getOffset(), this, frame);
	}

	@Override
	public final void processFrame(final Frame2 frame, final long ratio, final int offset)
	{
		if ((this.videoFilters != null)) for (int i = 0, length = this.videoFilters.length; i < length; i++)
			if ((this.videoFilters[i].isActiveAt(ratio))) this.videoFilters[i].process(frame.buffers);

		super.processFrame(frame, ratio, offset);
	}
}
