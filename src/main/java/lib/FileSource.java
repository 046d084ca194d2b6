package lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/** Media source for the program's own lossless video files (v2pLFN, v2pLFNA): frames read with {@link PngFile}
 *  as ARGB pictures. Other files go through FFmpeg ({@link FFmpegSubtitleDecoder}).
 */
public final class FileSource extends GrabberBase implements Canvas2 {
	/** whether a path or URI names a file of the program's own format */
	public static boolean isFilePath(String uri) {
		return isSupported(uri);
	}
	/** whether a file name has the extension of the program's own format */
	public static boolean isSupported(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 && fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH).startsWith("v2plfn");
	}

	private final String path;
	private PngFile file;
	private int[] pixels;
	private final Frame2 frame = new Frame2();
	public FileSource(String path) {
		super(path);
		this.path = path;
	}

	@Override
	public synchronized void openCodec(boolean findStreamInfo) {
		if (file == null) file = new PngFile(path);
	}
	@Override
	public synchronized void closeCodec() {
		if (file != null) file.close();
		file = null;
	}
	@Override
	public void commit() {}
	@Override
	public void flush() {}
	@Override
	public boolean isSeekable() {return true;}
	@Override
	public boolean isOpen() {return false;}
	@Override
	public boolean supportsRewind() {return true;}

	@Override
	public int getWidth() {return file.width;}
	@Override
	public int getHeight() {return file.height;}
	/** pictures are ARGB */
	@Override
	public int getType() {return 25;}
	@Override
	public int getFrameCount() {return 0;}
	@Override
	public double getRate() {return file.scale;}
	@Override
	public double frameTimeOf(int stream) {return 1 / getRate();}
	@Override
	public int getChannelCount() {return 0;}
	@Override
	public int getLastIndex() {return -1;}
	/** time of the last frame */
	@Override
	public long convertTime(long unit) {return file.getFrameOffset(file.getFrameCount() - 1) * unit / 1000000L;}
	@Override
	public long getTimestamp() {return file.getCurrentOffset();}
	@Override
	public long getElapsedMicros() {return getTimestamp();}

	@Override
	public void seekAccurate(long micros) {file.seekToOffset(micros);}
	@Override
	public void seekKeyframe(long micros) {file.seekToOffset(micros);}
	@Override
	public void seekRelaxed(long micros) {file.seekToOffset(micros);}
	@Override
	public void seekNearest(long micros) {file.seekToOffset(micros);}

	/** the next picture, or null at the end (there is no sound) */
	@Override
	public Frame2 readFrame(boolean doAudio, boolean doVideo, boolean doProcessing, boolean keyFrames, boolean doData) {
		if (!doVideo || file.currentFrame >= file.getFrameCount()) return null;
		frame.timestamp = file.getCurrentOffset();
		pixels = file.readCurrentFrame(pixels);
		file.currentFrame++;
		ByteBuffer image = frame.image == null ? ByteBuffer.allocate(pixels.length << 2).order(ByteOrder.BIG_ENDIAN) : (ByteBuffer)frame.image[0];
		image.clear();
		image.asIntBuffer().put(pixels);
		frame.image = new ByteBuffer[] {image};
		frame.width = file.width;
		frame.height = file.height;
		frame.stride = file.width << 2;
		frame.pixelFormat = 4;
		return frame;
	}
}
