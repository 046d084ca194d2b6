package lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** A decoded frame: video planes, audio planes or a subtitle/data packet, with its time.
 *  Filled by {@link GrabberBase} and {@link FilterGraph} from JavaCV's frame.
 */
public class Frame2 {
	/** time of the frame in microseconds */
	public long timestamp;

	/** video planes, or null when the frame holds no picture */
	public Buffer[] image;
	public int width, height;
	/** bytes per row of the first video plane */
	public int stride;
	/** channels per pixel of the picture: 1, 3 or 4 */
	public int pixelFormat;

	/** audio planes (FloatBuffer for planar float, ShortBuffer for 16 bit), or null */
	public Buffer[] buffers;
	public int channels;

	/** subtitle or data packet bytes, or null */
	public ByteBuffer subtitleData;
	/** what came with the frame: the native frame or packet, or the palette of a bitmap subtitle */
	public Object extra;
}
