/*
 * Defines two roles with default bodies: a canvas that takes a clip, and a media source that
 * opens, configures, seeks and reads frames. The defaults follow one pattern: setters and actions
 * throw UnsupportedOperationException, while most queries return a neutral value such as 0, -1,
 * false or null. An implementer can therefore ignore the role it does not take on. A caller that
 * reaches an action the implementer did not override fails loudly, while an unanswered query only
 * yields a placeholder.
 */
package lib;

import java.io.IOException;

/**
 * Parent of {@link Canvas2}: the clip setter of the canvas role and the media source role
 * (what {@link MediaPlayer} and its subclasses call on their source).
 * Every member has a default body, so each implementer overrides only the role it takes on.
 */
public interface CanvasBase {

  /** Sets the clip of a canvas; {@code null} removes it. */
  default Canvas2 setStroke(ClipRegion clip) { throw new UnsupportedOperationException(); }

  /**
   * Throws unless overridden, while isOpen below answers false without throwing, so openness can
   * be queried on any implementer.
   */
  default void open() { throw new UnsupportedOperationException(); }

  default void start() { throw new UnsupportedOperationException(); }

  default void beginPrepare() { throw new UnsupportedOperationException(); }

  default void closeSource() throws IOException { throw new UnsupportedOperationException(); }

  default void commit() { throw new UnsupportedOperationException(); }

  /**
   * Returns false rather than throwing, so it can be asked of any implementer, including a canvas.
   */
  default boolean isSeekable() { return false; }

  default boolean isOpen() { return false; }

  default void setRange(int width, int height) { throw new UnsupportedOperationException(); }

  default void setCodec(String name) { throw new UnsupportedOperationException(); }

  default void setFilter(String name) { throw new UnsupportedOperationException(); }

  default void setStreamIndex(int value) { throw new UnsupportedOperationException(); }

  default void seekToFrame(int value) { throw new UnsupportedOperationException(); }

  default void setMaxFrames(int value) { throw new UnsupportedOperationException(); }

  default void setLimit(int value) { throw new UnsupportedOperationException(); }

  default void setFlags(int value) { throw new UnsupportedOperationException(); }

  default void setStartFrame(int value) { throw new UnsupportedOperationException(); }

  default void setReadAhead(int count) { throw new UnsupportedOperationException(); }

  default void setVideoFormat(int format) { throw new UnsupportedOperationException(); }

  default void setAudioFormat(int format) { throw new UnsupportedOperationException(); }

  /** the sample rate the audio is decoded to */
  default void setSampleRate(int rate) { throw new UnsupportedOperationException(); }

  default void setScaleFlags(int flags) { throw new UnsupportedOperationException(); }

  default int getScaleFlags() { return 0; }

  default int getHeight() { return 0; }

  /**
   * The -1 defaults here and below cannot be confused with a real type, stream or index, since
   * those start at 0.
   */
  default int getType() { return -1; }

  /** Output sample format. */
  default int getSampleFormat() { return -1; }

  default int getSampleRate() { return 0; }

  default int getFrameCount() { return 0; }

  default int getChannelCount() { return -1; }

  default int getLastIndex() { return -1; }

  default int peekIndex() { return -1; }

  default double getRate() { return 0; }

  default double frameTimeOf(int stream) { return 0; }

  default int countFrames(int stream) { return 0; }

  /**
   * Returns -1 by default instead of throwing, so a source without this role yields an index no
   * stream can have.
   */
  default int addVideoSource(int stream) { return -1; }

  default int addAudioSource(int stream) { return -1; }

  default long convertTime(long unit) { return 0; }

  default long getElapsedMicros() { return 0; }

  default long getTimestamp() { return 0; }

  /**
   * All four seek variants take a time in microseconds and throw unless the source overrides them.
   */
  default void seekAccurate(long micros) { throw new UnsupportedOperationException(); }

  default void seekKeyframe(long micros) { throw new UnsupportedOperationException(); }

  default void seekNearest(long micros) { throw new UnsupportedOperationException(); }

  default void seekRelaxed(long micros) { throw new UnsupportedOperationException(); }

  /**
   * The five flags pick which kinds of content a read may return; the default throws.
   */
  default Frame2 readFrame(boolean audio, boolean video, boolean processing, boolean keyFrames, boolean data) {
    throw new UnsupportedOperationException();
  }

  default void readMetadata(FlexMap metadata) { throw new UnsupportedOperationException(); }

  default void readStreamMetadata(int stream, FlexMap metadata) { throw new UnsupportedOperationException(); }

  default int getStreamCount() { return 0; }

  default int getStreamType(int stream) { return -1; }

  default int getCodecId(int stream) { return 0; }

  default String getCodecName(int codecId) { return null; }

  default String getLanguage(int stream) { return null; }

  /**
   * Unlike most queries, this one throws by default, so call it only on a source that overrides
   * it.
   */
  default Dimension2 getFrameSize(Dimension2 out, int stream) { throw new UnsupportedOperationException(); }

  default double getFrameRate(int stream) { return 0; }

  default long estimateBitrate(int stream, long fileSize) { return 0; }

  /**
   * Also throws by default, unlike the neighbouring queries.
   */
  default org.bytedeco.ffmpeg.avutil.AVRational getTimeBase(int stream) { throw new UnsupportedOperationException(); }

  /**
   * The only default with real work: it joins numerator and denominator, so num 30000 and den 1001
   * give "30000/1001". A null rate throws NullPointerException.
   */
  default String formatRate(org.bytedeco.ffmpeg.avutil.AVRational rate) { return rate.num() + "/" + rate.den(); }

  default String getChannelLayout(int stream) { return null; }

  /**
   * Overloads getSampleRate() by taking a stream index; both return 0 by default.
   */
  default int getSampleRate(int stream) { return 0; }
}
