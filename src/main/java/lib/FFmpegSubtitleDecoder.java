package lib;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avcodec.AVSubtitle;
import org.bytedeco.ffmpeg.avcodec.AVSubtitleRect;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;

public final class FFmpegSubtitleDecoder extends GrabberBase implements Canvas2 {
	// Find a decoded subtitle that covers the requested playback time
	// Return a long[2] of times (millisecs): {start of the preceding subtitle, start of the subtitle found at the requested time}
	public static long[] findSubtitleRange(final File file, int streamIndex, long millis) {
		// Wrap a subtitle decoder around this track
		FFmpegSubtitleDecoder utility = new FFmpegSubtitleDecoder(file);
		utility.setMode(streamIndex);

		// Sanity check that we found a subtitle codec
		try {
			utility.open();
			if (utility.getStride() != avcodec.SUBTITLE_NONE) {
				boolean isContent = false, isKeyOnly = false;

				// Seek to entry corresponding to time (in microseconds)
				if (utility.supportsRewind()) {
					isKeyOnly = true;
					utility.rewindTo(millis * 1000);
				} else {
					isContent = true;
					utility.fastForwardTo(millis * 1000);
				}

				// Find actual subtitle at the requested position
				Frame2 frame;
				long timestamp, result = -1;
				int tries = 1024;
				do {
					if (--tries < 0 || (frame = utility.readFrame(isContent, isKeyOnly, false, false, true)) == null) return new long[] {millis, millis + 2000L};
				} while (frame.subtitleData == null);

				//  Remember the start of the subtitle found
				timestamp = frame.timestamp;
				long minimum = timestamp;
				long granule = 3000000; // 3 seconds at a time

				// Look behind the current position
				test:
				for (long position = timestamp - granule; ; position -= granule) {
					// Reached the start of the stream: the range begins at zero
					if (position <= 0) {
						result = 0;
						break;
					}

					// Seek to position
					if (isKeyOnly) utility.rewindTo(position);
					else           utility.fastForwardTo(position);

					// Keep looking until we find the closest subtitle before playback
					while ((frame = utility.readFrame(isContent, isKeyOnly, false, false, true)) != null) {
						if (frame.subtitleData == null) continue;
						if (frame.timestamp < minimum) // keep the latest entry before the one found
							result = frame.timestamp;
						else if (result < 0) {
							// Nothing before it yet: look further back
							continue test;
						} else break test;
					}
					break;
				}

				// Earlier subtitle found: return both start times
				if (result >= 0) return new long[] {result / 1000L, timestamp / 1000L};
			}

			// No earlier subtitle found
			return new long[] {millis, millis + 2000L};
		} finally {
			utility.close();
		}
	}

	// Link this grabber to a file and track number
	private FFmpegSubtitleDecoder(File file) {super(file);}

	public FFmpegSubtitleDecoder(String resource) {
		super(resource);
	}
	public FFmpegSubtitleDecoder(InputStream source) {
		super(source);
	}
	// ========================================
	// «HELPERS » ============================================================================
	// ========================================
	private final Rect region = new Rect();
	private final ByteBuffer emptyBuffer = ByteBuffer.allocate(0);
	private int status = -1, streamIndex = -1, subtitleType = avcodec.SUBTITLE_NONE;
	private AVRational timeBase;
	private AVSubtitle subtitle;
	private AVCodecContext codecContext;
	@Override
	public final int peekIndex() {return streamIndex;}
	@Override
	@SneakyThrows
	public final String resolve(String charset) {
		int size = codecContext.subtitle_header_size();
		byte[] scriptBytes;
		if (size <= 2) scriptBytes = null;
		else {
			BytePointer header = codecContext.subtitle_header();
			scriptBytes = new byte[size];
			header.get(scriptBytes);
			header.close();
		}
		if (scriptBytes == null) return null;
		BytePointer pointer = codecContext.sub_charenc();
		if (pointer != null) {
			charset = pointer.getString();
			pointer.close();
		}
		if (charset == null) charset = "UTF-8"; // default charset
		return new String(scriptBytes, charset);
	}
	// ========================================
	// «CONFIGURATION »; prepare decoder to start getting data
	// ========================================
	@Override
	public final void setMode(int mode) {streamIndex = mode;}
	@Override
	public final synchronized void openCodec(boolean waitToStart) {
		super.openCodec(waitToStart);
		if (streamIndex < 0) return;

		// Use the passed track index to select a specific stream to open
		if (streamIndex >= getFormatContext().nb_streams()) throw new IndexOutOfBoundsException(String.valueOf(streamIndex));
		AVStream aStream = getFormatContext().streams(streamIndex);
		timeBase = aStream.time_base();
		AVCodecParameters par = aStream.codecpar();
		if (par.codec_type() != avutil.AVMEDIA_TYPE_SUBTITLE) throw new IllegalArgumentException(String.valueOf(par.codec_type()));
		AVCodec aCodec = avcodec.avcodec_find_decoder(par.codec_id());
		codecContext = avcodec.avcodec_alloc_context3(aCodec);
		if ((status = avcodec.avcodec_parameters_to_context(codecContext, par)) >= 0) {
			PointerPointer options = new PointerPointer();
			status = avcodec.avcodec_open2(codecContext, aCodec, options);
			options.releaseReference();
		}

		// Prepare the subtitle structure for reuse
		subtitle = new AVSubtitle();

		// Figure out what format this subtitle decoder returns
		if ((avcodec.avcodec_descriptor_get(par.codec_id()).props() & avcodec.AV_CODEC_PROP_BITMAP_SUB) != 0) subtitleType = avcodec.SUBTITLE_BITMAP; // if there's any image data, it's a graphic
		else if (codecContext.subtitle_header_size() > 0)   subtitleType = avcodec.SUBTITLE_ASS;
		else                                                subtitleType = avcodec.SUBTITLE_TEXT;
	}
	@Override
	public final synchronized void closeCodec() {
		super.closeCodec();
		if (subtitle != null) avcodec.avsubtitle_free(subtitle);
		if (codecContext != null) avcodec.avcodec_free_context(codecContext);
	}
	// ========================================
	// «FRAME HANDLING »; decoding & retrieving
	// ========================================
	@Override
	public final int getCapacity() {return codecContext.width();}
	@Override
	public final int getPadding() {return codecContext.height();}
	@Override
	public final int getStride() {return subtitleType;}
	private long lastDuration;
	@Override
	public final long getPosition() {return lastDuration * 1000L * timeBase.num() / timeBase.den();}
	@Override
	public final Rect getRegion() {return region;}  // bounds of the last decoded subtitle rectangle
	/**
	 * Provide conversion of paletted graphic bytes to regular RGB colors, for pixels in the target container
	 * Inclusive offset points are top-left, so to paint across the whole image provide [0, 0]
	 *
	 * @param src       RAW frame data, a single byte with an index into the specified color-palette
	 * @param palette   Byte array of color palette entries, 4 bytes per color
	 * @param container Packed color integers array to provide offsetting for
	 * @param spacing   Size of a single frame.width for offsetting rows
	 * @param inclusiveX   Horizontal raw paint offset, inclusive: where to start writing in the target frame
	 * @param inclusiveY   Vertical raw paint offset, inclusive: where to start writing in the target frame
	 */
	@Override
	public final int[] decodeInts(ByteBuffer src, Object palette, int[] container, final int spacing, int inclusiveX, int inclusiveY) {
		// Paint pixels into a new array of packed integer colors
		// Configured rectangle should be the only pixels used in the raw frame
		int p, d = 0, s, span = src.limit() / region.height, width = region.width, height = region.height, frameSpacing = inclusiveY * spacing;
		byte[] colors = (byte[])palette;
		for (s = 0; s < height; s++) {
			// Write a row of the image
			for (p = 0; p < width; p++)
				container[p + inclusiveX + frameSpacing] = ColorRange.packArgbBytes(colors[(255 & src.get(d + p)) << 2 | 3], colors[(255 & src.get(d + p)) << 2 | 2], colors[(255 & src.get(d + p)) << 2 | 1], colors[(255 & src.get(d + p)) << 2]);
			d += span;
			frameSpacing += spacing;
		}

		// Pass back source array, with color painted on it
		return container;
	}
	/**
	 * Paint this subtitle graphic onto the given image
	 *
	 * @param src     RAW frame data, a single byte with an index into the specified color-palette
	 * @param palette Byte array of color palette entries, 4 bytes per color
	 * @param image   {@link PictureLoader} to store changes on
	 */
	@Override
	public final PictureLoader decodeInto(ByteBuffer src, Object palette, PictureLoader image) {
		// Extract the integer color data from the image (will use when offsetting)
		int[] container = image.copyPixels(null, false);

		// Paint the subtitle pixels into it
		decodeInts(src, palette, container, image.getRemaining(), region.x, region.y);
		if (!image.hasAlpha()) image.fromPixels(container);
		return image;
	}
	// ========================================
	// «SUBTITLE HANDLING »
	// ========================================
	private final int[] gotSubtitle = new int[1];
	@Override
	public final synchronized Frame2 readFrame(boolean isContent, boolean isKeyOnly, boolean includeVideo, boolean includeAudio, boolean wantsRegion) {
		Frame2 output = super.readFrame(isContent, isKeyOnly, includeVideo, includeAudio, wantsRegion);
		if (output != null && output.subtitleData != null) {
			getFormatContext();
			// The packet read by the base grabber
			AVPacket packet = (AVPacket)output.extra;
			if (packet.stream_index() != streamIndex) {
				output.subtitleData = null; // packet belongs to another stream
				return output;
			}

			gotSubtitle[0] = 0;
			status = avcodec.avcodec_decode_subtitle2(codecContext, subtitle, gotSubtitle, packet);
			if (status >= 0 && gotSubtitle[0] != 0) {
				output.timestamp = packet.pts() * 1000000 * timeBase.num() / timeBase.den(); // microseconds
				if (subtitle.num_rects() <= 0) {
					if (subtitle.format() == 0) {
						output.subtitleData = emptyBuffer; // empty graphic subtitle
						output.extra = null;
						lastDuration = 0;
					} else {
						output.subtitleData = null;
						output.extra = null;
					}
				}
				else {
					// Pass back the actual region/graphic we copied
					AVSubtitleRect text = subtitle.rects(0);
					subtitleType = text.type();    // actual type of this rectangle
					region.setBounds(text.x(), text.y(), text.w(), text.h());

					switch (subtitleType) {
					case avcodec.SUBTITLE_BITMAP: // image data needs to be combined with color lookup table supplied with each frame
						BytePointer buffer = text.data(0);
						byte[] data = new byte[text.linesize(0) * region.height];
						buffer.get(data);
						buffer = text.data(1);
						byte[] highlight = new byte[text.nb_colors() << 2]; // 4 bytes per palette entry
						buffer.get(highlight);

						// Place data in the player's container
						lastDuration = Integer.MAX_VALUE;
						output.subtitleData = ByteBuffer.wrap(data);
						output.extra = highlight;
						break;
					case avcodec.SUBTITLE_ASS: // Copy the ASS string with tags
						lastDuration = packet.duration();
						output.subtitleData = ByteBuffer.wrap(text.ass().getStringBytes());
						output.extra = null; // no palette
						break;
					case avcodec.SUBTITLE_TEXT: // Copy the plain text string
						lastDuration = packet.duration();
						output.subtitleData = ByteBuffer.wrap(text.text().getStringBytes());
						output.extra = null;
						break;
					default: // unknown type: no data
						lastDuration = 0;
						output.subtitleData = null;
						output.extra = null;
					}

					// Release the rectangle pointer
					text.close();
				}
				avcodec.avsubtitle_free(subtitle);
			}
		}
		return output;
	}
}
