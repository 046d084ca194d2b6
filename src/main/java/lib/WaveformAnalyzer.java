/*
 * Decodes an audio source with no output sink and reduces it to per-column maximum and minimum
 * samples plus one absolute peak per interleaved position, and draws such data as stacked waveform
 * strips. prepareSeek sizes the arrays and the column step, onOpen advances the column boundary by
 * a step, and processFrame fills the columns as decoded buffers arrive. run drives decoding, then
 * reports resultCode to the listener, or -0x7a after an IOException, unless stop was called first.
 */
package lib;

import java.io.IOException;
import java.nio.ShortBuffer;

public class WaveformAnalyzer
	extends MediaPlayer implements Runnable
{
	public static void drawFrames(short[][][] c, Canvas canvas, int x, int x3, int color)
	{
		int l = c.length;
		if(l == 0)
			return;
		int a = ColorRange.isEnabled(0) ? canvas.writeChar('8') : 0;
		int x2, x4, b;
		// The height x is split evenly among strips: 100 across 2 gives 50 per strip, a 49-pixel
		// region and a half-height of 24.
		x4 = (x2 = (x /= l) - 1) / 2;
		for(b = 0; b < l; ++b)
			drawChannel(c[b], b, a, canvas, x, x2, x4, 1, x3, color);
	}
	public static void drawChannel(short[][] a, int b, int c, Canvas canvas, int d, int e, int f, int g, int h, int i)
	{

		int l = a.length, b2, x3, max, min;
		// A strip's centre line sits half a strip below its top: strip index 1 of height 50
		// centres at 50 + 24 = 74.
		int y = (b2 = d * b) + f;
		if(ColorRange.isEnabled(0))
		{
			canvas.setStyle(0);
			canvas.drawString(Bytes.toDecimal(
				b + 1),
				g,
				y - canvas.getHeight() / 2);
		}
		x3 = g += c;
		canvas.drawRegion(h, g, b2, l, e);
		canvas.setStyle(i);
		canvas.drawLine(x3, y, x3 + l, y);
		for(b = 0; b < l; ++b, ++x3)
		{
			// Samples are scaled so full scale reaches the half-height: with f = 24, a maximum of
			// 16383 draws 24 * 16383 / 32767 = 11 pixels up.
			max = f * a[b][0] / Short.MAX_VALUE;
			min = f * (0 - a[b][1]) / Short.MAX_VALUE;
			canvas.drawLine(x3, y - max, x3, y);
			canvas.drawLine(x3, y, x3, y + min);
		}
	}
	public static int toOddIndex(int x) { return (x << 1) + 1; }


	private final int channelCount;
	private final Object userData;
	private final int resultCode;
	private final EventHandler listener;
	private boolean finished = false;
	private short[][][] frames;
	private short[] peaks;
	private double frameDurationMs, stepSize;
	private int frameIndex = 0;
	private double elapsedMs = 0.;
	private double threshold = 0.;
	public WaveformAnalyzer(String src,
		int channelCount, EventHandler onFinished,
		int resultCode, Object userData)
	{
		super(src, false, true);
		this.channelCount = channelCount;
		this.userData = userData;
		this.resultCode = resultCode;
		listener = onFinished;
	}
	public final int getChannelCount2() { return channelCount; }
	@Override
	public final void stop(boolean flush)
	{
		finished = true;
		super.stop(flush);
	}
	protected final boolean isFinished()
	{
		return finished;
	}
	@Override
	public void run()
	{
		// The unreachable throws only let the catch clauses below name these checked types; an
		// interrupt ends the run silently.
		try
		{
			// loadCache rethrows the decoder's checked exceptions undeclared
			if(false)
				throw (InterruptedException) null;
			if(false)
				throw (IOException) null;
			loadCache();
			saveCache();
			if(finished)
				return;
			if(listener == null)
				return;
			listener.onEvent(resultCode, this, userData);
		}
		catch(InterruptedException e)
		{
		}
		catch(IOException e)
		{
			Log.log((byte)4, e);
			if(listener != null)
				listener.onEvent(-0x7a, this, userData);
		}
	}

	@Override
	public final AudioSink createProcessor(StreamFormat o_, FilterKey e_) { return null; }
	@Override
	public final int prepareSeek(Canvas2 l, FilterKey e, int d)
	{
		int n;
		l.setFlags(1);
		frameDurationMs = 1000. / getSampleRate();
		double ratio = (double) convertTime(1000L) / channelCount;
		// Each column spans stepSize of the milliseconds that elapsedMs counts, never less than 1;
		// at 48 kHz a step of 100 gathers 4800 sample groups per column.
		stepSize = 1. > ratio ? 1. : ratio;
		// The first index takes one interleaved sample per group and the second is the column, so
		// each entry holds channelCount columns of a maximum and a minimum, both starting at zero.
		frames = new short[getFrameCount()][][];
		n = frames.length;
		while(--n >= 0)
			frames[n] = new short[channelCount][2];
		peaks = new short[getFrameCount()];
		return 16;
	}
	@Override
	public final void onOpen(Canvas2 l)
	{
		threshold += stepSize;
		super.onOpen(l);
	}
	@Override
	public final void throttle(Frame2 jz, long x, boolean any, boolean last, long time1) { }
	@Override
	public final void processFrame(Frame2 jz, long time1, int codecId)
	{
		ShortBuffer s = (ShortBuffer) jz.buffers[0];
		short[] a;
		short v;
		int sampleCount = frames.length;
		while(s.hasRemaining())
		{
			for(int i = 0; i < sampleCount; ++i)
			{
				a = frames[i][frameIndex];
				v = s.get();
				a[0] = MathUtils.max(v, a[0]);
				a[1] = v < a[1] ? v : a[1];
				// The absolute value is clamped so that -32768 stores 32767.
				peaks[i] = MathUtils.max(
					peaks[i],
					v < 0?
						(short) MathUtils.min(0 - v, Short.MAX_VALUE):
						v);
			}
			elapsedMs += frameDurationMs;
			if(elapsedMs >= threshold)
			{
				// Samples past the last column are logged and folded into the final column.
				if(++frameIndex >= channelCount)
				{
					Log.log((byte) 6, this.getClass().getSimpleName(), frameIndex, channelCount);
					--frameIndex;
				}
				threshold += stepSize;
			}
		}
	}
	public final int getStepSize() { return (int) stepSize; }
	/** Decodes the file: the step that a cached result replaces. */
	public void loadCache()
	{
		try
		{
			run2();
		}
		catch(Exception e)
		{
			// Rethrows run2's exception unchanged, checked or not; the RuntimeException return
			// type only lets callers write throw.
			throw sneakyThrow(e);
		}
	}
	/** Keeps the decoded result; nothing to keep here. */
	public void saveCache() { }
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	public short[] getPeaks() { return peaks; }
	public short[][][] getFrames() { return frames; }
}
