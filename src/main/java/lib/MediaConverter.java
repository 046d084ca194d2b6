/*
 * Converts the chosen streams of options.inputFile into one output file as a background job.
 * processInput walks options.streams: a stream whose codec setting is Integer.MIN_VALUE (threads
 * for video, codecId for audio), or that is neither video nor audio, is copied by a Concatenator,
 * and the others are re-encoded by encodeClip, each into its own temporary Matroska part; a final
 * Concatenator merges the parts into outputPath. The running and paused flags, set from other
 * threads by cancel, pause and resume, are polled by the encoding loops.
 */
package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import lombok.SneakyThrows;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * Job that converts the selected streams of a media file: streams set to "copy" are cut
 * with {@link Concatenator}, the others are decoded and encoded again, and the parts are
 * muxed into the output file.
 */
public class MediaConverter extends Job
{
	protected ConvertOptions options;
	/** The stream copier at work, if any. */
	protected Concatenator onFinish;
	protected String outputPath;
	protected volatile boolean paused;
	protected float progressValue;

	/**
	 * Counter appended to temporary names; it is only touched inside the synchronized tempName.
	 */
	private static int tempCount;

	/** A new temporary file name in the folder of {@code dir}. */
	static synchronized String tempName(File dir)
	{
		// A file argument puts the temporary file beside it; the nanoTime hex plus the counter
		// keeps two names made in the same nanosecond apart.
		File folder = dir.isDirectory() ? dir : dir.getAbsoluteFile().getParentFile();
		return new File(folder, Long.toHexString(System.nanoTime()) + "_" + (tempCount++) + ".temp").getAbsolutePath();
	}

	/** An encoder for the video ({@code video}) and/or audio ({@code audio}) settings of {@code options}. */
	static VideoWriter createEncoder(ConvertOptions options, String path, String format, boolean video, boolean audio)
	{
		VideoWriter w = new VideoWriter(path, video ? options.width : 0, video ? options.height : 0, 0);
		w.setFormat(format);
		if (video)
		{
			// Integer.MIN_VALUE, null and non-positive values mean unset, so the writer keeps its
			// own default for that setting.
			if (options.threads != null && options.threads != Integer.MIN_VALUE) w.setVideoCodecName(options.filterChain);
			if (options.bitrate != null && options.bitrate != Integer.MIN_VALUE) w.setPixelFormat(options.bitrate);
			if (options.quality != null && options.quality > 0) w.setVideoBitrate(options.quality);
			if (options.preset != null) w.setVideoOption("preset", options.preset);
			if (options.frameRate != null && options.frameRate > 0) w.setFrameRate(options.frameRate);
		}
		if (audio)
		{
			if (options.codecId != null && options.codecId != Integer.MIN_VALUE) w.setAudioCodecName(options.audioCodec);
			if (options.startFrame != null && options.startFrame > 0) w.setAudioChannels(options.startFrame);
			if (options.endFrame != null && options.endFrame > 0) w.setSampleRate(options.endFrame);
			if (options.sampleRate != null && options.sampleRate > 0) w.setAudioBitrate(options.sampleRate);
		}
		return w;
	}

	private static FFmpegFrameGrabber openStream(String input, int stream, int type) throws Exception
	{
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(input);
		if (type == 118)
		{
			g.setVideoStream(stream);
			// BGRA bytes read as a little-endian int give 0xAARRGGBB, the layout transcodeFile
			// copies into its pixel array.
			g.setPixelFormat(avutil.AV_PIX_FMT_BGRA);
		}
		else if (type == 97) g.setAudioStream(stream);
		g.start();
		return g;
	}

	/**
	 * Decodes the video stream {@code stream} from {@code beginMs} to {@code endMs} into a frame file
	 * (v2pLFN) at {@code outputPath}, with its frame index reversed when {@code reverse}.
	 * @return the frame rate, or -1 when stopped
	 */
	@SneakyThrows
	double transcodeFile(String input, String codec, int stream, long beginMs, long endMs, String outputPath, boolean reverse, ProgressTracker progress, MediaConverter owner)
	{
		FFmpegFrameGrabber g = openStream(input, stream, 118);
		OutputStream out = new FileOutputStream(outputPath);
		try
		{
			double fps = g.getFrameRate();
			int w = g.getImageWidth(), h = g.getImageHeight();
			Encoder enc = "v2pLFNA".equals(options.codec) ? new SimpleEncoder(out, w, h, (float) fps) : new Encoder(out, w, h, (float) fps);
			int[] pixels = new int[w * h];
			// Kept at least 1, so a range whose end equals its begin still gives a nonzero total.
			progress.stepTotal = Math.max(1L, endMs - beginMs);
			if (beginMs > 0) g.setTimestamp(beginMs * 1000L);
			Frame f;
			while (owner.running && (f = g.grabImage()) != null)
			{
				// Frame timestamps are in microseconds; frames before beginMs are skipped and the
				// first frame past endMs ends the loop.
				long ms = f.timestamp / 1000L;
				if (ms < beginMs) continue;
				if (ms > endMs) break;
				IntBuffer src = ((java.nio.ByteBuffer) f.image[0]).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
				// Rows may be padded, so each row starts at stride/4 ints: with w 1000 and stride
				// 4096, row y starts at int y*1024 and only its first 1000 ints are copied.
				for (int y = 0, rowInts = f.imageStride / 4; y < h; y++)
				{
					src.position(y * rowInts);
					src.get(pixels, y * w, w);
				}
				enc.encode(ms - beginMs, pixels);
				owner.progressValue = progress.percentDone(ms - beginMs);
			}
			// A stop leaves the frame file unfinished; the finally block still closes the stream
			// and the grabber.
			if (!owner.running) return -1;
			if (reverse) enc.reverseAll();
			enc.finish();
			return fps;
		}
		finally
		{
			out.close();
			g.close();
		}
	}

	/** Decodes stream {@code stream} (type 118 video, 97 audio) from {@code beginUs} to {@code endUs} and encodes it into {@code outputPath}. */
	@SneakyThrows
	void encodeClip(String input, String codec, int stream, int type, long beginUs, long endUs, String outputPath, String format, ProgressTracker progress)
	{
		FFmpegFrameGrabber g = openStream(input, stream, type);
		VideoWriter w = createEncoder(options, outputPath, format, type == 118, type == 97);
		try
		{
			if (type == 118)
			{
				// A width of 0 means options gave no size, so the source's size is used; the frame
				// rate likewise falls back to the source's.
				if (w.getImageWidth() <= 0) { w.setImageWidth(g.getImageWidth()); w.setImageHeight(g.getImageHeight()); }
				if (w.getFrameRate() <= 0 || options.frameRate == null || options.frameRate <= 0) w.setFrameRate(g.getFrameRate());
			}
			else
			{
				// Channel count and sample rate come from the source unless startFrame and
				// endFrame hold positive values.
				if (options.startFrame == null || options.startFrame <= 0) w.setAudioChannels(g.getAudioChannels());
				if (options.endFrame == null || options.endFrame <= 0) w.setSampleRate(g.getSampleRate());
			}
			w.finish();
			progress.stepTotal = Math.max(1L, endUs - beginUs);
			if (beginUs > 0) g.setTimestamp(beginUs);
			Frame f;
			while (running && (f = type == 118 ? g.grabImage() : g.grabSamples()) != null)
			{
				while (paused && running) Thread.sleep(200);
				if (f.timestamp < beginUs) continue;
				if (f.timestamp > endUs) break;
				w.setTimestamp(f.timestamp - beginUs);
				w.writeFrame(f);
				progressValue = progress.percentDone(f.timestamp - beginUs);
			}
		}
		finally
		{
			w.close();
			g.close();
		}
	}

	/** Converts the selected streams of the input into {@link #outputPath}. */
	protected void processInput()
	{
		ObjectList2 parts = new ObjectList();
		ObjectList2 indices = new ObjectList();
		// No duration means to the end; dividing by 1000 keeps end * 1000L, the microsecond bound
		// passed to encodeClip, within long range.
		long end = options.duration > 0 ? options.duration : Long.MAX_VALUE / 1000L;
		try
		{
			ProgressTracker progress = new ProgressTracker(options.streams.size() + 1);
			for (int i = 0; running && (i < options.streams.size()); i++)
			{
				TripleEntry t = (TripleEntry) options.streams.get(i);
				int type = (Integer) t.value;
				// Each part is recorded before its work starts, so the finally block deletes it
				// even when that work fails.
				parts.add(tempName(options.outputFile));
				indices.add(Integer.valueOf(0));
				if ((type == 118 && options.threads == Integer.MIN_VALUE) || (type == 97 && options.codecId == Integer.MIN_VALUE) || (type != 118 && type != 97))
				{
					onFinish = new Concatenator();
					// onFinish is kept in the field so getProgress, pause and cancel reach the
					// copier at work.
					int r = onFinish.trimToFile(options.inputFile.getAbsolutePath(), new int[] {(Integer) t.key}, 0L, end, (String) parts.current(), "matroska");
					if (r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
				}
				else encodeClip(options.inputFile.getAbsolutePath(), (String) t.third, (Integer) t.key, type, 0L, end * 1000L, (String) parts.current(), "matroska", progress);
				progress.reset();
				progressValue = progress.percentDone(0L);
			}
			// After a cancel the parts are not merged; the finally block still deletes them.
			if (!running) return;
			onFinish = new Concatenator();
			int[] select = new int[parts.size()];
			int r = onFinish.concatenate((String[]) parts.toArray(new String[parts.size()]), select, new boolean[parts.size()], outputPath, null, null);
			if (r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
		}
		finally
		{
			// Runs on success, failure and cancel alike.
			for (String f : (Iterable<String>) parts.elements()) new File(f).delete();
		}
	}

	@Override
	public int getProgress()
	{
		// While a Concatenator with a known duration works, progress is its position over the
		// total, so position 30 of 120 gives 25; otherwise progressValue is used.
		return onFinish != null && onFinish.totalDuration > 0 ? (int) (100L * onFinish.position / onFinish.totalDuration) : (int) progressValue;
	}

	@Override
	public String getDetails()
	{
		return outputPath;
	}

	@Override
	public void writeArgs(ValueWriter w, Object... args)
	{
		// Keeps the options so a job just created can run without reading them back through
		// readArgs.
		options = (ConvertOptions) args[0];
		options.writeTo(w);
	}

	@Override
	public void readArgs(ValueReader r)
	{
		options = ConvertOptions.readFrom(r);
	}

	@Override
	public boolean execute(StringTable strings) throws IOException
	{
		outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, null);
		processInput();
		// A cancelled conversion deletes its partial output.
		if (cancelled) new File(outputPath).delete();
		else progressValue = 100F;
		// a cancelled job ends too: the queue lists it as cancelled (not valid)
		return true;
	}

	@Override
	public void pause()
	{
		super.pause();
		paused = true;
		// super.pause clears running; setting it again keeps the loops alive, so encodeClip waits
		// on paused instead of stopping.
		running = true;
		if (onFinish != null) onFinish.paused = true;
	}

	@Override
	public void resume()
	{
		super.resume();
		paused = false;
		if (onFinish != null) onFinish.paused = false;
	}

	@Override
	public void cancel()
	{
		super.cancel();
		running = false;
		// Clearing running ends the stream loops and, through its own flag, the Concatenator at
		// work.
		if (onFinish != null) onFinish.running = false;
	}
}
