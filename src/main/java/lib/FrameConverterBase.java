package lib;

import java.awt.image.BufferedImage;

import org.bytedeco.javacv.Java2DFrameConverter;

/** Turns a frame into a {@link BufferedImage}: JavaCV's {@link Java2DFrameConverter}
 *  (1 channel gray, 3 channels BGR, 4 channels ABGR; the row stride is honoured)
 */
public class FrameConverterBase extends Java2DFrameConverter {
	public BufferedImage toBufferedImage(Frame2 frame) {
		return getBufferedImage(GrabberBase.toFrame(frame));
	}
}
