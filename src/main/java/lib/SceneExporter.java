package lib;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Job that renders the timeline to a file: one {@link MediaItem} per clip (as {@link ExportPlan}
 * collects them), each video clip decoded by a {@link DecodingPlayer} with its effects applied, the
 * pictures drawn in row order over the project's background colour at the size and frame rate
 * of the export settings, and the frames handed to the encoder.
 */
public final class SceneExporter extends MediaConverter
{
	private ObjectList2 items = new ObjectList();
	private boolean audioEnabled;
	private int background = 0xFF000000;
	/** Rendering, until the end of the timeline or a cancel; read by the clips' sample sources. */
	volatile boolean active;
	/** End of the timeline in ms. */
	long limit;
	/** Time rendered, in ms. */
	long position;

	@Override
	public void writeArgs(ValueWriter w, Object... args)
	{
		// The arguments come as options, items, audio flag and background colour. The writes below
		// and readArgs must keep the same order.
		options = (ConvertOptions) args[0];
		items = (ObjectList2) args[1];
		audioEnabled = ((Boolean) args[2]).booleanValue();
		background = ((Integer) args[3]).intValue();
		options.writeTo(w);
		// The count comes first so readArgs knows how many items to read.
		w.writeInt(items.size());
		for (MediaItem item : (Iterable<MediaItem>) items.elements()) item.writeTo(w);
		w.writeBoolean(audioEnabled);
		w.writeInt(background);
	}

	@Override
	public void readArgs(ValueReader r)
	{
		options = ConvertOptions.readFrom(r);
		items = new ObjectList();
		for (int i = r.readInt(); --i >= 0;) items.add(new MediaItem(r));
		audioEnabled = r.readBoolean();
		background = r.readInt();
	}

	/** A clip on the timeline with its decoder and last picture. */
	private static final class Source
	{
		final MediaItem item;
		DecodingPlayer player;
		PictureLoader texture;
		BufferedImage picture;

		Source(MediaItem item)
		{
			this.item = item;
		}
	}

	/** An audio clip on the timeline: its decoder and the samples decoded but not mixed yet. */
	private static final class AudioSource
	{
		final MediaItem item;
		DecodingPlayer grabber;
		float[][] pending;
		int pendingPos, pendingLength;
		/** Timeline sample of {@code pending[pendingPos]}; -1 before the clip is opened. */
		long next = -1;
		boolean done;

		AudioSource(MediaItem item)
		{
			this.item = item;
		}
	}

	@Override
	public boolean execute(StringTable strings) throws IOException
	{
		final ObjectList2 sources = new ObjectList();
		final ObjectList2 audio = new ObjectList();
		long end = 0L;
		int width = options.width, height = options.height;
		for (MediaItem item : (Iterable<MediaItem>) items.elements())
		{
			int type = item.getTypeCode();
			// An audio item adds to the end time only when audio is enabled; otherwise it is
			// skipped entirely.
			if (type == 97 && audioEnabled)
			{
				audio.add(new AudioSource(item));
				end = Math.max(end, item.getEndPosition());
			}
			if (type != 118 && type != 105) continue;
			sources.add(new Source(item));
			end = Math.max(end, item.getEndPosition());
			// The first picture clip with a size sets the frame size when the options give none.
			if (width <= 0 || height <= 0)
			{
				width = ((TypeEntry) item).width;
				height = ((TypeEntry) item).index;
			}
		}
		// Falls back to 640x360 when neither the options nor a clip give a size.
		if (width <= 0 || height <= 0)
		{
			width = 640;
			height = 360;
		}
		// Uses 25 fps when the options give no positive rate.
		final double fps = options.frameRate != null && options.frameRate > 0 ? options.frameRate : 25.0;
		final boolean frameFile = options.codec != null && options.codec.startsWith("v2pLFN");
		// the clips' audio, mixed at the sample rate and channel count of the dialog's rows (a frame file holds no audio)
		final boolean withAudio = !frameFile && !audio.isEmpty();
		// endFrame carries the sample rate (48000 by default) and startFrame the channel count (2
		// by default).
		final int rate = options.endFrame != null && options.endFrame > 0 ? options.endFrame : 48000, channels = options.startFrame != null && options.startFrame > 0 ? options.startFrame : 2;
		final float[][] mix = new float[channels][];
		long samplesWritten = 0;
		outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, null);

		final BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		final Canvas canvas = ByteSource.wrapGraphics(g);
		final int[] pixels = new int[width * height];
		final ByteBuffer bytes = ByteBuffer.allocate(pixels.length << 2);

		OutputStream out = null;
		Encoder encoder = null;
		VideoWriter writer = null;
		try
		{
			if (frameFile)
			{
				out = new FileOutputStream(outputPath);
				encoder = "v2pLFNA".equals(options.codec) ? new SimpleEncoder(out, width, height, (float) fps) : new Encoder(out, width, height, (float) fps);
			}
			else
			{
				writer = createEncoder(options, outputPath, options.container, true, withAudio);
				if (withAudio)
				{
					writer.setAudioChannels(channels);
					writer.setSampleRate(rate);
				}
				writer.setImageWidth(width);
				writer.setImageHeight(height);
				writer.setDuration(fps);
				writer.finish();
			}

			active = true;
			limit = end;
			long frameIndex = 0;
			// t is computed from the frame index instead of being summed, so rounding does not
			// drift: at 30 fps the frames fall at 0, 33, 67 and 100 ms.
			for (long t = 0; t < end && !cancelled; t = Math.round(++frameIndex * 1000.0 / fps))
			{
				while (paused && !cancelled) sleep();
				// Src replaces the last frame, alpha included, with the background. The clips are
				// then blended over it in list order, so later ones land on top.
				g.setComposite(java.awt.AlphaComposite.Src);
				g.setColor(new java.awt.Color(background, true));
				g.fillRect(0, 0, width, height);
				g.setComposite(java.awt.AlphaComposite.SrcOver);
				for (Source s : (Iterable<Source>) sources.elements())
				{
					MediaItem item = s.item;
					if (t < item.startTime || t >= item.getEndPosition())
					{
						// A clip's decoder is closed once the clip has ended; none is open before
						// its start.
						if (s.player != null && t >= item.getEndPosition())
						{
							s.player.close();
							s.player = null;
						}
						continue;
					}
					// Media time is the trim start plus the time into the clip.
					BufferedImage picture = readPicture(s, item.trimStart + (t - item.startTime), width, height);
					if (picture == null) continue;
					// the clip's effects in their order, on a copy with alpha; then placed and rotated as its bounds say, as the scene player draws it
					PictureLoader shown = PictureLoader.convert(new BufferedImageBitmap(picture), 256, true);
					final int[] b = item.bounds4;
					for (final Effect effect : (Iterable<Effect>) item.children.elements())
						if (effect.isActiveAt(t - item.startTime)) shown = effect.render(t - item.startTime, shown, 0, 0, b);
					// b[0] and b[1] are the clip's left and top; b[2] and b[3] are its right and
					// bottom.
					FilterRenderer.apply(canvas, shown, 0, 0, shown.getWidth(), shown.getHeight(), b[0], b[1], b[2] - b[0], b[3] - b[1], b[10], b[0] + b[11], b[1] + b[12], b[13]);
					shown.flush();
				}
				frame.getRGB(0, 0, width, height, pixels, 0, width);
				if (encoder != null) encoder.encode(t, pixels);
				else
				{
					bytes.rewind();
					bytes.asIntBuffer().put(pixels);
					// The writer takes microseconds.
					writer.setTimestamp(t * 1000L);
					writer.writeVideoFrame(width, height, 32, 0, width, 25, new Buffer[] {bytes});
					if (withAudio)
					{
						// the samples up to the next picture (or the end of the timeline)
						long upTo = Math.min(end, Math.round((frameIndex + 1) * 1000.0 / fps)) * rate / 1000L;
						// n is this frame's share of samples: at 25 fps and 48000 Hz the first
						// frame gets samples 0 to 1920.
						int n = (int) (upTo - samplesWritten);
						if (n > 0)
						{
							for (int c = 0; c < channels; c++)
							{
								// The mix buffers only grow. The reused part is zeroed because the
								// clips add into it.
								if (mix[c] == null || mix[c].length < n) mix[c] = new float[n];
								else Arrays.fill(mix[c], 0, n, 0F);
							}
							for (AudioSource a : (Iterable<AudioSource>) audio.elements()) mixAudio(a, mix, samplesWritten, n, rate, channels);
							Buffer[] planes = new Buffer[channels];
							for (int c = 0; c < channels; c++) planes[c] = FloatBuffer.wrap(mix[c], 0, n);
							writer.recordSamples(rate, channels, planes);
							// Advancing to upTo writes each sample exactly once.
							samplesWritten = upTo;
						}
					}
				}
				position = t;
				// An empty timeline shows as done.
				progressValue = end > 0 ? (float) (100.0 * t / end) : 100F;
			}
			if (encoder != null) encoder.finish();
		}
		catch (IOException | RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		finally
		{
			// Runs on success, failure and cancel alike, so every decoder and the output are
			// closed.
			g.dispose();
			for (Source s : (Iterable<Source>) sources.elements()) if (s.player != null) s.player.close();
			for (AudioSource a : (Iterable<AudioSource>) audio.elements()) closeAudio(a);
			if (out != null) out.close();
			if (writer != null) try { writer.close(); } catch (Exception e) { throw new IOException(e); }
		}
		active = false;
		if (cancelled)
		{
			// A cancelled export leaves no partial file, and the method still returns true.
			new File(outputPath).delete();
			return true;
		}
		progressValue = 100F;
		return true;
	}

	private static void sleep()
	{
		try
		{
			// Polled every 200 ms while paused; the interrupt flag is set again for the caller.
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Adds the samples of audio clip {@code a} that fall in timeline samples {@code from .. from+n} to
	 * {@code mix}: the clip is decoded (from its trim start, resampled to {@code rate})
	 * when the range first reaches its start, its effects applied as {@link ClipSegment} does, and closed at its end.
	 */
	private static void mixAudio(AudioSource a, float[][] mix, long from, int n, int rate, int channels) throws Exception
	{
		MediaItem item = a.item;
		// The clip's range in timeline samples, cut at the end of this block. A start of 1000 ms
		// at 48000 Hz is sample 48000.
		long first = item.startTime * rate / 1000L, last = Math.min(item.getEndPosition() * rate / 1000L, from + n);
		// Nothing to do for a finished clip or one outside this block.
		if (a.done || last <= from || first >= from + n) return;
		if (a.next < 0)
		{
			a.grabber = new DecodingPlayer(item.getFile().getAbsolutePath(), false, true);
			// resampled to the project rate; a mono clip is spread over the channels below (converting the channel count in the grabber crashes swresample)
			((GrabberBase) a.grabber.source).setSampleRate(rate);
			// the clip's filter effects ('f', 'p') in its decoder, as the scene player adds them
			item.prepareFrame(a.grabber);
			item.finishFrame(a.grabber);
			a.grabber.prepare();
			if (item.trimStart > 0) a.grabber.seekToMillis(item.trimStart);
			// Empty pending buffers make the loop below read a frame first.
			a.pending = new float[channels][0];
			a.next = first;
		}
		while (a.next < last)
		{
			if (a.pendingPos >= a.pendingLength)
			{
				Frame2 f = a.grabber.nextFrame(true, false, true, false);
				if (f == null)
				{
					closeAudio(a);
					return;
				}
				if (f.buffers == null) continue;
				// Frame timestamps are in microseconds; the effects get the time into the clip.
				long millis = f.timestamp / 1000L - item.trimStart;
				for (final Effect effect : (Iterable<Effect>) item.children.elements())
					if (effect.isActiveAt(millis)) effect.process(f.buffers);
				a.pendingPos = 0;
				a.pendingLength = f.buffers[0].remaining();
				for (int c = 0; c < channels; c++)
				{
					// When a clip has fewer planes than channels, its last plane repeats, so a
					// mono clip fills every channel.
					FloatBuffer b = (FloatBuffer) f.buffers[Math.min(c, f.buffers.length - 1)];
					if (a.pending[c].length < a.pendingLength) a.pending[c] = new float[a.pendingLength];
					// The absolute get leaves the buffer's position unchanged.
					b.get(b.position(), a.pending[c], 0, a.pendingLength);
				}
			}
			// count is bounded by the samples not yet delivered and by the block end; at is the
			// offset into this block.
			int count = (int) Math.min(a.pendingLength - a.pendingPos, last - a.next), at = (int) (a.next - from);
			for (int c = 0; c < channels; c++)
			{
				float[] src = a.pending[c], dst = mix[c];
				// Overlapping clips add up, and no limit is applied to the sum.
				for (int i = 0; i < count; i++) dst[at + i] += src[a.pendingPos + i];
			}
			a.pendingPos += count;
			a.next += count;
		}
		// Closes once the block has reached the clip's end.
		if (last >= item.getEndPosition() * rate / 1000L) closeAudio(a);
	}

	private static void closeAudio(AudioSource a) throws IOException
	{
		// done is set first, so the clip is not reopened even if close fails.
		a.done = true;
		if (a.grabber == null) return;
		try
		{
			a.grabber.close();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		a.grabber = null;
	}

	/** The picture of the clip at {@code millis} of its media; images are read once. */
	private static BufferedImage readPicture(Source s, long millis, int width, int height) throws IOException
	{
		MediaItem item = s.item;
		if (item.getTypeCode() == 105)
		{
			// A still image is read and laid out once, then reused for every frame.
			if (s.picture == null)
			{
				s.picture = ImageIO.read(item.getFile());
				item.layout(null, 118, s.picture.getWidth(), s.picture.getHeight());
			}
			return s.picture;
		}
		if (s.player == null)
		{
			s.player = new DecodingPlayer(item.getFile().getAbsolutePath(), true, false);
			s.player.setMaxFrames(item.index2);
			// filter effects ('f', 'p'), then the layout effects at the picture's size, which keep the per-picture ones ('v')
			item.prepareFrame(s.player);
			item.finishFrame(s.player);
			s.player.prepare();
			item.layout(s.player, 118, s.player.getWidth(), s.player.getHeight());
			// The seek happens only on opening; later calls only decode forward.
			s.player.seekToMillis(millis);
			s.texture = s.player.fillTexture(null, true);
		}
		// Decodes until the player reaches the wanted time. At the end of the stream the last
		// picture stays.
		while (s.texture != null && s.player.getTimeMillis() < millis)
		{
			PictureLoader next = s.player.fillTexture(s.texture, true);
			if (next == null) break;
			s.texture = next;
		}
		// With no picture yet, the clip is left out of this frame.
		if (s.texture == null) return null;
		// decoded video pictures carry no alpha: they are drawn opaque
		int w = s.texture.getWidth(), h = s.texture.getHeight();
		// The buffer is reallocated only when the picture size changes.
		if (s.picture == null || s.picture.getWidth() != w || s.picture.getHeight() != h) s.picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		s.picture.setRGB(0, 0, w, h, s.texture.copyPixels(null, true), 0, w);
		return s.picture;
	}
}
