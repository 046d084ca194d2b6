/*
 * Writes pictures as a looping animated GIF through the JDK's ImageIO GIF writer. setOutput must
 * be called first: it opens the stream and starts the sequence. Each writeFrame copies a picture
 * into an RGB image and writes it with its own metadata, which carries the frame delay. finish
 * ends the sequence and closes the file.
 */
package lib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Animated GIF writer of the GIF export job: each picture becomes one frame shown for
 * {@link #delay} hundredths of a second; the animation loops.
 */
public final class GifWriter
{
	/** Frame delay in 1/100 s. */
	public int delay;
	/** Colour reduction quality (1 best); the JDK's GIF encoder reduces the colours itself. */
	public int quality = 10;

	private ImageOutputStream out;
	private ImageWriter writer;
	private BufferedImage image;
	private boolean first = true;

	/** Opens the output file. */
	public void setOutput(String path)
	{
		try
		{
			File file = new File(path);
			// The old file is removed first so that no bytes of it remain past the end of the new,
			// possibly shorter, animation.
			file.delete();
			out = ImageIO.createImageOutputStream(file);
			writer = ImageIO.getImageWritersByFormatName("gif").next();
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
		}
		catch (IOException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/** Adds one frame. */
	public void writeFrame(Picture picture)
	{
		int w = picture.getWidth(), h = picture.getHeight();
		// The image buffer is reused while the size stays the same; a frame of a new size gets a
		// new buffer.
		if (image == null || image.getWidth() != w || image.getHeight() != h) image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, picture.copyPixels(null, true), 0, w);
		try
		{
			IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
			String format = meta.getNativeMetadataFormatName();
			IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
			IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
			control.setAttribute("disposalMethod", "none");
			control.setAttribute("userInputFlag", "FALSE");
			control.setAttribute("transparentColorFlag", "FALSE");
			// GIF delay units are hundredths of a second, so a delay of 4 shows each frame for
			// 0.04 s, which is 25 frames per second.
			control.setAttribute("delayTime", Integer.toString(delay));
			control.setAttribute("transparentColorIndex", "0");
			root.appendChild(control);
			// The loop extension is written only once, with the first frame.
			if (first)
			{
				IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
				IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
				loop.setAttribute("applicationID", "NETSCAPE");
				loop.setAttribute("authenticationCode", "2.0");
				// Sub-block 1 followed by a loop count of 0 (little-endian) means the animation
				// repeats forever.
				loop.setUserObject(new byte[] {1, 0, 0});
				apps.appendChild(loop);
				root.appendChild(apps);
				first = false;
			}
			meta.setFromTree(format, root);
			writer.writeToSequence(new IIOImage(image, null, meta), null);
		}
		catch (IOException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/** Ends the animation and closes the file. */
	public void finish()
	{
		try
		{
			writer.endWriteSequence();
			out.close();
		}
		catch (IOException e)
		{
			throw new UnsupportedOperationException(e);
		}
		finally
		{
			// The writer is released even when ending the sequence or closing the stream fails.
			writer.dispose();
		}
	}
}
