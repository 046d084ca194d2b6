package lib;

import lombok.SneakyThrows;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.global.avformat;

/** Opens a media file with FFmpeg to look at its streams without decoding. The caller closes
 *  {@link #context} with {@code avformat_close_input}.
 */
public final class FormatProbe {
	public AVFormatContext context;

	@SneakyThrows
	public void open(String path) {
		context = new AVFormatContext(null);
		int status;
		if ((status = avformat.avformat_open_input(context, path, null, null)) < 0
				|| (status = avformat.avformat_find_stream_info(context, (org.bytedeco.javacpp.PointerPointer)null)) < 0)
			throw new FFmpegException("avformat_open_input() error " + status + ": Could not open input \"" + path + "\".");
	}
	/** the best stream of an AVMEDIA_TYPE_* (0 video, 1 audio, 3 subtitle), or a negative value */
	public int findStream(int mediaType) {return avformat.av_find_best_stream(context, mediaType, -1, -1, (org.bytedeco.ffmpeg.avcodec.AVCodec)null, 0);}
	public AVStream getStream(int index) {return context.streams(index);}
	public AVCodecParameters streamInfo(int index) {return getStream(index).codecpar();}
	public int getSampleFormat(int index) {return streamInfo(index).format();}
	/** codec id of a stream */
	public int detect(int index) {return streamInfo(index).codec_id();}
}
