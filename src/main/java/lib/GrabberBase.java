package lib;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacketSideData;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/** FFmpeg media source: JavaCV's {@link FFmpegFrameGrabber} under the names the players use.
 *  Creating one does not open the input; {@link #open()} does.
 */
public class GrabberBase extends FFmpegFrameGrabber implements CodecHost {
	public GrabberBase(String resource) {super(resource);}
	public GrabberBase(File file) {super(file);}
	public GrabberBase(InputStream source) {super(source);}

	/** version of the FFmpeg libraries */
	public static String getVersionString() {return avutil.av_version_info().getString();}

	// ========================================
	// «CODECS »
	// ========================================
	/** Mark the codecs listed in the groups as present and add every other codec as a group of its own */
	@Override
	public void fillCodecs(boolean forEncoder, int mediaType, IntList out) {
		Pointer opaque = new Pointer((Pointer)null);
		AVCodec codec;
		next:
		while ((codec = avcodec.av_codec_iterate(opaque)) != null) {
			if (codec.type() != mediaType || (forEncoder ? avcodec.av_codec_is_encoder(codec) : avcodec.av_codec_is_decoder(codec)) == 0) continue;
			String name = codec.name().getString(), description = codec.long_name() == null ? name : codec.long_name().getString();
			for (int i = 0, n = out.size(); i < n; i++) {
				ObjectList group = (ObjectList)((KeyValue)out.valueAt(i)).value;
				for (int j = group.size(); --j >= 0; ) {
					QuadEntry spec = (QuadEntry)group.get(j);
					if (name.equals(spec.key)) {
						spec.value = description;
						spec.third = Boolean.TRUE;
						continue next;
					}
				}
			}
			if (out.get(codec.id()) != null) continue; // another codec of this id already has the group
			ObjectList group = new ObjectList();
			group.add(new QuadEntry(name, description, Boolean.TRUE, null));
			out.put(codec.id(), new KeyValue(name, group));
		}
	}
	/** Codecs of one media type, or of video and audio for a negative type */
	public void listCodecs(boolean forEncoder, int mediaType, IntList out) {
		if (mediaType != 1) fillCodecs(forEncoder, 0, out);
		if (mediaType != 0) fillCodecs(forEncoder, 1, out);
	}

	// ========================================
	// «LIFECYCLE »
	// ========================================
	private boolean opened;
	/** open the input and its decoders, once */
	public void open() {
		if (!opened) openCodec(true);
	}
	@Override
	public void start() {open();}
	public void beginPrepare() {open();}
	@SneakyThrows
	public synchronized void openCodec(boolean findStreamInfo) {
		try {
			super.start(findStreamInfo);
		} catch (Exception e) {
			// JavaCV opens only with a video or an audio stream; a player of a subtitle stream alone opens the best
			// ones, and reads only the kinds of frames it asks for
			if (getVideoStream() != Integer.MAX_VALUE || getAudioStream() != Integer.MAX_VALUE) throw e;
			super.release();
			setVideoStream(-1);
			setAudioStream(-1);
			super.start(findStreamInfo);
		}
		opened = true;
	}
	@SneakyThrows
	public synchronized void closeCodec() {
		opened = false;
		super.release();
	}
	@Override
	public void close() {closeCodec();}
	public void closeSource() {closeCodec();}
	/** reopen with the output formats set since the last open */
	public void commit() {
		closeCodec();
		open();
	}
	@Override
	@SneakyThrows
	public void flush() {super.flush();}
	public boolean isSeekable() {return hasVideo();}
	public boolean isOpen() {return hasAudio();}
	public boolean supportsRewind() {return hasVideo();}

	// ========================================
	// «OUTPUT FORMAT »
	// ========================================
	/** between two frames: a frame is decoded at one size */
	public synchronized void setRange(int width, int height) {
		setImageWidth(width);
		setImageHeight(height);
	}
	public void setCodec(String name) {setVideoCodecName(name);}
	public void setFilter(String name) {setAudioCodecName(name);}
	public void setStreamIndex(int pixelFormat) {setPixelFormat(pixelFormat);}
	/** switch the picture format; a negative value keeps it */
	public void setVideoFormat(int pixelFormat) {if (pixelFormat >= 0) setPixelFormat(pixelFormat);}
	/** switch the sample format; a negative value keeps it */
	public void setAudioFormat(int sampleFormat) {if (sampleFormat >= 0) setSampleFormat(sampleFormat);}
	public void setFlags(int sampleFormat) {setSampleFormat(sampleFormat);}
	public void seekToFrame(int channels) {setAudioChannels(channels);}
	public void setMaxFrames(int stream) {setVideoStream(stream);}
	public void setLimit(int stream) {setAudioStream(stream);}
	public void setScaleFlags(int flags) {setImageScalingFlags(flags);}
	public int getScaleFlags() {return getImageScalingFlags();}
	public void setReadAhead(int count) {setNumBuffers(count);}
	public void setStartFrame(int value) {} // FFmpeg reads from the first frame

	public int getWidth() {return getImageWidth();}
	public int getHeight() {return getImageHeight();}
	public int getType() {return getPixelFormat();}
	public int getDuration() {return getSampleFormat();}
	public int getFrameCount() {return getAudioChannels();}
	public double getRate() {return getFrameRate();}
	public double frameTimeOf(int stream) {return 1 / getFrameRate();}
	/** the video stream, or -1 */
	public int getChannelCount() {return hasVideo() ? getVideoStream() : -1;}
	/** the audio stream, or -1 */
	public int getLastIndex() {return hasAudio() ? getAudioStream() : -1;}
	/** the subtitle stream, or -1 */
	public int peekIndex() {return -1;}
	/** length in the given units per second; 0 once the stream is closed (a scene stream that ended is still sought) */
	public long convertTime(long unit) {return getFormatContext() == null ? 0 : getLengthInTime() * unit / 1000000L;}
	public long getElapsedMicros() {return getTimestamp();}

	// ========================================
	// «SEEKING »; times in microseconds
	// ========================================
	@SneakyThrows
	public void seekAccurate(long micros) {setVideoTimestamp(micros);}
	/** with the frame check: the quick seek leaves a Matroska file that was read to its end at its end */
	@SneakyThrows
	public void seekKeyframe(long micros) {setTimestamp(micros, true);}
	@SneakyThrows
	public void seekRelaxed(long micros) {setVideoTimestamp(micros);}
	@SneakyThrows
	public void seekNearest(long micros) {setAudioTimestamp(micros);}
	public void rewindTo(long micros) {seekRelaxed(micros);}
	public void fastForwardTo(long micros) {seekNearest(micros);}

	// ========================================
	// «FRAMES »
	// ========================================
	private final Frame2 frame = new Frame2();
	/** Grab the next frame; a subtitle or data packet comes with its bytes in {@code subtitleData} and the packet in {@code extra} */
	@SneakyThrows
	public Frame2 readFrame(boolean doAudio, boolean doVideo, boolean doProcessing, boolean keyFrames, boolean doData) {
		Frame grabbed = grabFrame(doAudio, doVideo, doProcessing, keyFrames, doData);
		if (grabbed == null) return null;
		fill(grabbed, frame);
		if (grabbed.data != null) { // heap copy: callers read the array
			ByteBuffer copy = ByteBuffer.allocate(grabbed.data.remaining());
			copy.put(grabbed.data.duplicate()).flip();
			frame.subtitleData = copy;
		}
		return frame;
	}
	/** copy the fields of a JavaCV frame */
	static Frame2 fill(Frame in, Frame2 out) {
		out.timestamp = in.timestamp;
		out.image = in.image;
		out.width = in.imageWidth;
		out.height = in.imageHeight;
		out.stride = in.imageStride;
		out.pixelFormat = in.imageChannels;
		out.buffers = in.samples;
		out.channels = in.audioChannels;
		out.subtitleData = null;
		out.extra = in.opaque;
		return out;
	}
	/** a JavaCV frame over the buffers of a frame */
	static Frame toFrame(Frame2 in) {
		Frame out = new Frame();
		out.timestamp = in.timestamp;
		out.image = in.image;
		out.imageWidth = in.width;
		out.imageHeight = in.height;
		out.imageStride = in.stride;
		out.imageChannels = in.pixelFormat;
		out.imageDepth = Frame.DEPTH_UBYTE;
		out.samples = in.buffers;
		out.audioChannels = in.channels;
		out.opaque = in.extra;
		return out;
	}

	// ========================================
	// «STREAMS »
	// ========================================
	private AVStream stream(int index) {return getFormatContext().streams(index);}
	public int getStreamCount() {return getFormatContext().nb_streams();}
	/** AVMEDIA_TYPE_*: 0 video, 1 audio, 3 subtitle */
	public int getStreamType(int stream) {return stream(stream).codecpar().codec_type();}
	public int getCodecId(int stream) {return stream(stream).codecpar().codec_id();}
	/** name of the decoder of a codec, or null when there is none */
	public String getCodecName(int codecId) {
		AVCodec codec = avcodec.avcodec_find_decoder(codecId);
		return codec == null ? null : codec.name().getString();
	}
	/** channels of an audio stream */
	public int countFrames(int stream) {return stream < 0 ? 0 : stream(stream).codecpar().ch_layout().nb_channels();}
	public AVRational getTimeBase(int stream) {return stream(stream).time_base();}
	public int getSampleRate(int stream) {return stream(stream).codecpar().sample_rate();}
	/** channel layout of an audio stream as text, e.g. "stereo" */
	public String getChannelLayout(int stream) {
		org.bytedeco.javacpp.BytePointer text = new org.bytedeco.javacpp.BytePointer(64);
		avutil.av_channel_layout_describe(stream(stream).codecpar().ch_layout(), text, 64);
		return text.limit(0).getString();
	}
	/** native pixel format of a video stream */
	public int addVideoSource(int stream) {return stream(stream).codecpar().format();}
	/** native sample format of an audio stream */
	public int addAudioSource(int stream) {return stream(stream).codecpar().format();}
	public String getLanguage(int stream) {
		AVDictionaryEntry entry = avutil.av_dict_get(stream(stream).metadata(), "language", null, 0);
		return entry == null ? null : entry.value().getString();
	}
	/** display size of a video stream (sample aspect ratio applied) */
	public Dimension2 getFrameSize(Dimension2 out, int stream) {
		AVCodecParameters par = stream(stream).codecpar();
		AVRational sar = par.sample_aspect_ratio();
		out.width = sar.num() > 0 && sar.den() > 0 ? (int)((long)par.width() * sar.num() / sar.den()) : par.width();
		out.height = par.height();
		return out;
	}
	public double getFrameRate(int stream) {
		AVRational rate = stream(stream).avg_frame_rate();
		if (rate.num() <= 0 || rate.den() <= 0) rate = stream(stream).r_frame_rate();
		return rate.den() <= 0 ? 0 : avutil.av_q2d(rate);
	}
	/** bits per second of a stream, or of the whole file when the stream does not say */
	public long estimateBitrate(int stream, long fileSize) {
		long rate = stream(stream).codecpar().bit_rate();
		if (rate > 0) return rate;
		long length = getLengthInTime();
		return length <= 0 ? 0 : fileSize * 8 * 1000000L / length;
	}
	public void readMetadata(FlexMap metadata) {copyMetadata(getFormatContext().metadata(), metadata);}
	/** stream tags, and "rotate" in degrees from the display matrix of a video stream */
	public void readStreamMetadata(int stream, FlexMap metadata) {
		copyMetadata(stream(stream).metadata(), metadata);
		AVCodecParameters par = stream(stream).codecpar();
		AVPacketSideData side = avcodec.av_packet_side_data_get(par.coded_side_data(), par.nb_coded_side_data(), avcodec.AV_PKT_DATA_DISPLAYMATRIX);
		if (side != null && !side.isNull() && metadata.get("rotate") == null) {
			double angle = -avutil.av_display_rotation_get(new IntPointer(side.data()));
			if (!Double.isNaN(angle) && angle != 0) metadata.put("rotate", Long.toString(Math.round(angle < 0 ? angle + 360 : angle)));
		}
	}
	private static void copyMetadata(AVDictionary dict, FlexMap out) {
		AVDictionaryEntry entry = null;
		while ((entry = avutil.av_dict_get(dict, "", entry, avutil.AV_DICT_IGNORE_SUFFIX)) != null)
			out.put(entry.key().getString(), entry.value().getString());
	}
}
