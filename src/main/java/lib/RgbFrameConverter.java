package lib;

import java.awt.image.BufferedImage;

/** Frame converter that keeps pixel formats 1, 3 and 4 and switches any other format to 3 before converting
 */
public final class RgbFrameConverter extends FrameConverterBase {
	@Override
	public final BufferedImage toBufferedImage(Frame2 frame) {
		// Keep formats 1, 3 and 4; turn everything else into format 3
		switch (frame.pixelFormat) {
		case 1: break;
		case 3: break;
		case 4: break;
		default: frame.pixelFormat = 3;
		}

		// Then call the normal conversion
		return super.toBufferedImage(frame);
	}
}
