/*
 * Keeps a picture in a VolatileImage created for the component's current graphics configuration.
 * Drawing goes through a wrapped Graphics, and pixel reads and encoding go through a BufferedImage
 * snapshot taken on each call.
 */
package lib;

import java.awt.Component;
import java.awt.image.VolatileImage;
import java.io.IOException;
import java.io.OutputStream;

final class VolatileImageBuffer extends Picture {
	
	private VolatileImage image;
	private final Component component;
	
	VolatileImageBuffer(Component component, int width, int height, int ch) {
		this.component = component;
		createImage(width, height, FrameDisplay.toImageType(ch));
	}
	
	@Override
	public final Canvas getCanvas() {
		return ByteSource.wrapGraphics(image.createGraphics());
	}
	
	private void createImage(int width, int height, int imageType) {
		image = component.getGraphicsConfiguration().createCompatibleVolatileImage(width, height, imageType);
	}
	
	@Override
	public final boolean isPlanar() {
		// Returns true when the caller must redraw: either validate reports the contents restored
		// or the contents are lost. An incompatible image is first recreated at the same size and
		// transparency, and the new image's contentsLost then decides the result.
		int corrupted;
		if ((corrupted = image.validate(component.getGraphicsConfiguration())) == VolatileImage.IMAGE_INCOMPATIBLE) {
			createImage(image.getWidth(), image.getHeight(), image.getTransparency());
		} else if (corrupted == VolatileImage.IMAGE_RESTORED) {
			return true;
		}
		return image.contentsLost();
	}

	@Override
	public final int getRemaining() {
		return image.getWidth();
	}

	@Override
	public final int getFlags() {
		return image.getHeight();
	}

	@Override
	public final void flush() {
		image = null;
	}

	@Override
	public final boolean isClosed() {
		return image == null;
	}

	@Override
	public final Object getAs(Class type) {
		return image;
	}

	@Override
	public final int getChannels() {
		return FrameDisplay.toTransparency(image.getTransparency());
	}

	/**
	 * getSnapshot copies the whole image, so each getPixel call pays for a full copy, while
	 * readRegion reads many pixels from one copy.
	 */
	private BufferedImageBitmap snapshot() {
		return new BufferedImageBitmap(image.getSnapshot());
	}

	@Override
	public final int getPixel(int x, int y) {
		return snapshot().getPixel(x, y);
	}

	@Override
	public final int[] readRegion(int[] rgb, int startX, int startY, int w, int h, int offset, int scanSize) {
		return snapshot().readRegion(rgb, startX, startY, w, h, offset, scanSize);
	}

	@Override
	public final void writeTo(OutputStream out, boolean png, String path, int quality) throws IOException {
		snapshot().writeTo(out, png, path, quality);
	}
}
