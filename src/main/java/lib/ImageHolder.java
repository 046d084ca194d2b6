/*
 * Wraps an AWT Image as a Canvas2: getAs returns it for any requested type, getRemaining and
 * getFlags give its width and height, and flush drops it so isClosed turns true.
 */
package lib;

import java.awt.Image;

final class ImageHolder implements Canvas2 {
	
	private Image image;
	
	ImageHolder(Object source) {
		image = (Image) source;
	}

	@Override
	public final Object getAs(Class type) {
		return image;
	}

	@Override
	public final int getRemaining() {
		return image.getWidth(null);
	}

	@Override
	public final int getFlags() {
		return image.getHeight(null);
	}

	@Override
	public final void flush() {
		image = null;
	}

	@Override
	public final boolean isClosed() {
		return image == null;
	}
}
