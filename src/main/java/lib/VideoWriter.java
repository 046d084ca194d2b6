package lib;

import java.nio.Buffer;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

/**
 * FFmpeg encoder and muxer of the export jobs: JavaCV's {@link FFmpegFrameRecorder} under the names
 * the jobs use. The output is opened with the size of the first frame written when none was set.
 */
public final class VideoWriter extends FFmpegFrameRecorder
{
	private boolean started;

	public VideoWriter(String path, int width, int height, int audioChannels)
	{
		super(path, Math.max(width, 0), Math.max(height, 0), audioChannels);
	}

	/** Sets the frame rate of the video stream. */
	public void setDuration(double frameRate)
	{
		if (frameRate > 0) setFrameRate(frameRate);
	}

	/** Ends the setup; the output opens with the first frame. */
	public void finish()
	{
		started = false;
	}

	private void open(int width, int height) throws Exception
	{
		if (started) return;
		if (getImageWidth() <= 0 || getImageHeight() <= 0)
		{
			setImageWidth(width);
			setImageHeight(height);
		}
		start();
		started = true;
	}

	/** Writes one picture, as {@link #recordImage}. */
	public void writeVideoFrame(int width, int height, int depth, int channels, int stride, int pixelFormat, Buffer... data) throws Exception
	{
		open(width, height);
		recordImage(width, height, depth, channels, stride, pixelFormat, data);
	}

	/** Writes a decoded frame (picture or samples). */
	public void writeFrame(Frame frame) throws Exception
	{
		open(frame.imageWidth, frame.imageHeight);
		record(frame);
	}

	@Override
	public void close() throws FrameRecorder.Exception
	{
		started = false;
		super.close();
	}
}
