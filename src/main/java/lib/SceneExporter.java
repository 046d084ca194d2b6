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
		options = (ConvertOptions) args[0];
		items = (ObjectList2) args[1];
		audioEnabled = ((Boolean) args[2]).booleanValue();
		background = ((Integer) args[3]).intValue();
		options.writeTo(w);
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

	@Override
	public boolean execute(StringTable strings) throws IOException
	{
		final ObjectList2 sources = new ObjectList();
		long end = 0L;
		int width = options.width, height = options.height;
		for (MediaItem item : (Iterable<MediaItem>) items.elements())
		{
			int type = item.getTypeCode();
			if (type != 118 && type != 105) continue;
			sources.add(new Source(item));
			end = Math.max(end, item.getEndPosition());
			if (width <= 0 || height <= 0)
			{
				width = ((TypeEntry) item).width;
				height = ((TypeEntry) item).index;
			}
		}
		if (width <= 0 || height <= 0)
		{
			width = 640;
			height = 360;
		}
		final double fps = options.frameRate != null && options.frameRate > 0 ? options.frameRate : 25.0;
		final boolean frameFile = options.codec != null && options.codec.startsWith("v2pLFN");
		outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, null);

		final BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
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
				writer = createEncoder(options, outputPath, options.container, true, false);
				writer.setImageWidth(width);
				writer.setImageHeight(height);
				writer.setDuration(fps);
				writer.finish();
			}

			active = true;
			limit = end;
			long frameIndex = 0;
			for (long t = 0; t < end && !cancelled; t = Math.round(++frameIndex * 1000.0 / fps))
			{
				while (paused && !cancelled) sleep();
				g.setComposite(java.awt.AlphaComposite.Src);
				g.setColor(new java.awt.Color(background, true));
				g.fillRect(0, 0, width, height);
				g.setComposite(java.awt.AlphaComposite.SrcOver);
				for (Source s : (Iterable<Source>) sources.elements())
				{
					MediaItem item = s.item;
					if (t < item.startTime || t >= item.getEndPosition())
					{
						if (s.player != null && t >= item.getEndPosition())
						{
							s.player.close();
							s.player = null;
						}
						continue;
					}
					BufferedImage picture = readPicture(s, item.trimStart + (t - item.startTime), width, height);
					if (picture == null) continue;
					double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
					int w = (int) Math.round(picture.getWidth() * scale), h = (int) Math.round(picture.getHeight() * scale);
					g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
				}
				frame.getRGB(0, 0, width, height, pixels, 0, width);
				if (encoder != null) encoder.encode(t, pixels);
				else
				{
					bytes.rewind();
					bytes.asIntBuffer().put(pixels);
					writer.setTimestamp(t * 1000L);
					writer.writeVideoFrame(width, height, 32, 0, width, 25, new Buffer[] {bytes});
				}
				position = t;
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
			g.dispose();
			for (Source s : (Iterable<Source>) sources.elements()) if (s.player != null) s.player.close();
			if (out != null) out.close();
			if (writer != null) try { writer.close(); } catch (Exception e) { throw new IOException(e); }
		}
		active = false;
		if (cancelled)
		{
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
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The picture of the clip at {@code millis} of its media; images are read once. */
	private static BufferedImage readPicture(Source s, long millis, int width, int height) throws IOException
	{
		MediaItem item = s.item;
		if (item.getTypeCode() == 105)
		{
			if (s.picture == null) s.picture = ImageIO.read(item.getFile());
			return s.picture;
		}
		if (s.player == null)
		{
			s.player = new DecodingPlayer(item.getFile().getAbsolutePath(), true, false);
			s.player.setMaxFrames(item.index2);
			// filter effects ('f'), then the layout effects, which keep the post-processing ones ('p')
			item.prepareFrame(s.player);
			item.layout(s.player, 112, ((TypeEntry) item).width, ((TypeEntry) item).index);
			item.finishFrame(s.player);
			s.player.prepare();
			s.player.seekToMillis(millis);
			s.texture = s.player.fillTexture(null, true);
		}
		while (s.texture != null && s.player.getTimeMillis() < millis)
		{
			PictureLoader next = s.player.fillTexture(s.texture, true);
			if (next == null) break;
			s.texture = next;
		}
		if (s.texture == null) return null;
		// decoded video pictures carry no alpha: they are drawn opaque
		int w = s.texture.getWidth(), h = s.texture.getHeight();
		if (s.picture == null || s.picture.getWidth() != w || s.picture.getHeight() != h) s.picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		s.picture.setRGB(0, 0, w, h, s.texture.copyPixels(null, true), 0, w);
		return s.picture;
	}
}
