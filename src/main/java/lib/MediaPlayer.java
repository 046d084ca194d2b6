/*
 * Wraps a Canvas2 source and drives playback. The constructor picks the source from the URI: a
 * file path gives a FileSource, while any other URI or a raw stream gives an
 * FFmpegSubtitleDecoder. prepare sets limits, opens the audio sink, seeks to 0 and sets running.
 * run2 then reads frames in a loop, paces them against a wall clock built from startTime and
 * speed, and dispatches the audio, picture and subtitle parts to overridable hooks. close shuts
 * the source and drains the sink. If prepare has not run, run2 opens the source and closes it
 * again without reading.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;

public class MediaPlayer {

  public final Canvas2 source;

  public boolean running = false;
  public boolean looping;
  public boolean buffering;
  private AudioSink processor;
  private float[][] samples;
  /**
   * Set from prepareSeek during prepare and handed to StreamFormat and processFrame.
   */
  private int bufferSize = 0;
  private boolean lowLatency = false;
  /**
   * Monitor that throttle waits on and stop(true) notifies.
   */
  private Object lock = new Object();

  public MediaPlayer(String path, boolean enableLooping, boolean decode) {
    this(path, null, enableLooping, null, -1, decode, null);
  }

  public MediaPlayer(String uri, InputStream raw, boolean enableLooping, String sampleFmt,
      int sampleCount, boolean decode, String filter) {
    // With a null URI the raw stream is read and the decode flag also turns on low latency; URIs
    // under /dev/ count as low latency too.
    if (uri == null) {
      source = new FFmpegSubtitleDecoder(raw);
      this.lowLatency = decode;
    } else if (FileSource.isFilePath(uri)) {
      source = new FileSource(uri);
    } else {
      source = new FFmpegSubtitleDecoder(uri);
      this.lowLatency = uri.startsWith("/dev/");
    }
    // The decode argument lands in looping and enableLooping in buffering; run2 passes looping as
    // the audio flag and buffering as the video flag to readFrame.
    looping = decode;
    buffering = enableLooping;
    setStreamIndex(sampleCount);
    setCodec(sampleFmt);
    setFilter(filter);
    setReadAhead(1);
  }

  /**
   * Throws once running is set, so buffering (and looping, below) stay fixed for a playback
   * session.
   */
  protected final void enableBuffering() {
    if (!running)
      buffering = true;
    else
      throw new UnsupportedOperationException();
  }

  protected final void enableLooping() {
    if (!running)
      looping = true;
    else
      throw new UnsupportedOperationException();
  }

  public void setRange(int start, int end) {
    source.setRange(start, end);
  }

  public int getWidth() {
    return source.getWidth();
  }

  public int getHeight() {
    return source.getHeight();
  }

  public final void setCodec(String sampleFmt) {
    source.setCodec(sampleFmt);
  }

  public final void setStreamIndex(int value) {
    source.setStreamIndex(value);
  }

  public int getType() {
    return source.getType();
  }

  public int getDuration() {
    return source.getSampleFormat();
  }

  public final double getFrameTime() {
    return source.frameTimeOf(getChannelCount());
  }

  public final void setFilter(String filter) {
    source.setFilter(filter);
  }

  public final void setMode(int mode) {
    source.setMode(mode);
  }

  public int getSampleRate() {
    return source.getSampleRate();
  }

  public final void seekToFrame(int index) {
    source.seekToFrame(index);
  }

  public int getFrameCount() {
    return source.getFrameCount();
  }

  public final long convertTime(long micros) {
    return source.convertTime(micros);
  }

  public final void setMaxFrames(int value) {
    source.setMaxFrames(value);
  }

  public final void setScaleFlags(int flags) {
    source.setScaleFlags(flags);
  }

  public final int getChannelCount() {
    return source.getChannelCount();
  }

  public void setLimit(int value) {
    source.setLimit(value);
  }

  public final boolean hasFrame() {
    return peekIndex() >= 0;
  }

  protected boolean isSyncRequired() {
    return true;
  }

  public final int getLastIndex() {
    return source.getLastIndex();
  }

  /**
   * No-op when no sink exists; true first clears the sink's buffered audio.
   */
  public final void setPaused(boolean value) {
    if (processor == null)
      return;
    if (value)
      processor.clearBuffer();
    processor.setEnabled(value);
  }

  public final void setStartFrame(int value) {
    source.setStartFrame(value);
  }

  public final void setReadAhead(int count) {
    source.setReadAhead(count);
  }

  private int peekIndex() {
    return source.peekIndex();
  }

  protected FilterKey createOptions() {
    return (FilterKey) AudioSink.registeredNames().peekValue();
  }

  protected boolean supportsRewind() {
    return false;
  }

  protected AudioSink createProcessor(StreamFormat format, FilterKey options) {
    if (options == null)
      return null;
    // Low-latency sources get 200 as the last argument instead of 1000.
    return AudioSink.open2(options, format, supportsRewind(), source.getRate(),
        lowLatency ? 200 : 1000);
  }

  protected final AudioSink getProcessor() {
    return processor;
  }

  /**
   * A lastIndex of zero or less is replaced by the source's count up to its last index. With
   * options, it walks down and seeks to the highest index where findFirst returns 1, for example 3
   * when starting at 5. If no index matches, no seek is made. The returned 32 becomes bufferSize.
   */
  protected int prepareSeek(Canvas2 cap, FilterKey options, int lastIndex) {
    if (lastIndex <= 0)
      lastIndex = source.countFrames(getLastIndex());
    if (options != null) {
      for(; lastIndex >= 0; lastIndex--)
        if (AudioSink.findFirst(options, lastIndex) != 1)
          continue;
        else {
          seekToFrame(lastIndex);
          break;
        }
    }
    cap.setFlags(8);
    return 32;
  }
  
  public void prepare() {
    Canvas2 cap = source;
    MediaPlayer v = this;
    // Without buffering the frame cap is lifted to Integer.MAX_VALUE; without looping, the limit
    // is.
    if (!buffering)
      cap.setMaxFrames(Integer.MAX_VALUE);
    if (!v.looping)
      cap.setLimit(Integer.MAX_VALUE);
    int lastIndex = getFrameCount();
    cap.beginPrepare();
    try {
      // A source that cannot seek loses buffering, which also moves advance to seekNearest.
      if (buffering && !cap.isSeekable())
        buffering = false;
      // The sink and sample arrays are created only when looping is set and the source is open;
      // otherwise processor stays null.
      if (looping && cap.isOpen()) {
        FilterKey options = v.createOptions();
        this.bufferSize = v.prepareSeek(cap, options, lastIndex);
        StreamFormat format = new StreamFormat(getSampleRate(), bufferSize, getFrameCount());
        processor = createProcessor(format, options);
        if (processor != null) {
          // samples of one picture; a file without pictures has no frame rate (processFrame grows the arrays)
          samples = new float[getFrameCount()][(int) Math.ceil(format.rate / Math.max(1, cap.getRate()))];
          lowLatency = lowLatency || processor.isRealtime();
          processor.prepare();
        }
        // Fails when the configured frame count exceeds what the source counts, for example with
        // the message "10>8", and the catch below then closes everything.
        if (getFrameCount() > cap.countFrames(getLastIndex()))
          throw new UnsupportedOperationException(
              getFrameCount() + ">" + cap.countFrames(getLastIndex()));
      }
      // seekTo also rebases the clock, so startTime matches position 0 before running is set.
      seekTo(0);
      running = true;
    } catch (Exception ex) {
      close();
      throw ex;
    }
  }

  /**
   * A forced stop only clears running and wakes a throttle wait, so run2 exits and closes in its
   * finally block; otherwise close runs here directly.
   */
  public void stop(boolean forced) {
    if (!running)
      return;
    running = false;
    if (forced)
      synchronized (lock) {
        lock.notifyAll();
      }
    else
      close();
  }

  public void onOpen(Canvas2 cap) {

  }

  public void onFrame(Frame2 frame) {

  }

  public void onFrameReady(Frame2 frame, long millis) {

  }

  /**
   * Relies on samples and processor from prepare. If 2048 samples remain while the rows hold 1024,
   * every row is reallocated to 2048 before reading.
   */
  public void processFrame(Frame2 frame, long millis, int bufferSize) {
    int size = frame.buffers[0].remaining();
    if (samples[0].length < size) {
      int ch = samples.length - 1;
      do {
        samples[ch] = new float[size];
      } while (--ch >= 0);
    }
    AudioSink.readBuffers(frame.channels, frame.buffers, samples, size);
    processor.render(samples, frame.channels, 0, size);
  }

  protected void onFrameTimed(Frame2 frame, long millis) {

  }

  protected boolean isReady(Canvas2 cap) {
    return true;
  }

  /**
   * Errors closing the source are ignored; the sink is given a chance to drain, and an interrupt
   * during that wait does not stop the sink from being stopped.
   */
  public void close() {
    running = false;
    try {
      source.closeSource();
    } catch (IOException ex) {
    }

    if (processor != null) {
      try {
        processor.waitForBuffer();
      } catch (InterruptedException e) {
      }
      processor.stop();
    }
  }
  
  private volatile long startTime = 0;
  private float speed = 1;
  
  /**
   * Backdates startTime so that wall time scaled by speed lines up with the position: at 4 000 000
   * µs and speed 2, startTime is now minus 2000 ms.
   */
  protected final void resetClock() {
    startTime = System.currentTimeMillis() - (long)(getTimeMicros() / 1000 / speed);
  }

  /**
   * Speed is also forwarded to the sink as its volume, and the clock is rebased so the current
   * position holds under the new rate.
   */
  public void setSpeed(float speed) {
    this.speed = speed;
    if (processor != null) {
      processor.setVolume(speed);
    }
    resetClock();
  }
  
  /**
   * With buffering, the flag together with looping selects an accurate seek, otherwise a keyframe
   * seek; without buffering, a nearest seek is used.
   */
  protected void advance(long microseconds, boolean flag) {
    if(buffering)
      if(flag && looping)
        source.seekAccurate(microseconds);
      else
        source.seekKeyframe(microseconds);
    else
      source.seekNearest(microseconds);
  }

  public void seekTo(long microseconds) {
    advance(microseconds, true);
    resetClock();
  }

  public final void seekToMillis(long millis) {
    seekTo(millis * 1000);
  }

  public long getTimeMicros() {
    return source.getElapsedMicros();
  }

  public final long getTimeMillis() {
    return getTimeMicros() / 1000;
  }
  
  protected Frame2 readFrame(Canvas2 cap, boolean processAudio, boolean processVideo, boolean sync, boolean throttle, boolean peek) {
    return cap.readFrame(processAudio, processVideo, sync, throttle, peek);
  }

  /**
   * One frame may carry several parts, each sent to its handler in the order audio, picture,
   * subtitle.
   */
  protected final void dispatch(Frame2 frame, long millis) {
    if (frame.buffers != null)
      processFrame(frame, millis, bufferSize);
    if (frame.image != null)
      onFrameReady(frame, millis);
    if (frame.subtitleData != null)
      onFrameTimed(frame, millis);
  }

  /**
   * run2 passes lowLatency as sync, so low-latency sources are never paced. Otherwise it waits
   * until the frame time scaled by speed has passed since startTime: a frame at 3000 ms at speed
   * 1.5, reached 1000 ms after start, waits 1000 ms.
   */
  protected void throttle(Frame2 frame, long millis, boolean video, boolean sync, long startTime)
      throws InterruptedException {
    if (sync)
      return;
    if (video && frame.image == null)
      return;
    long delay = (long) (millis / speed) - (System.currentTimeMillis() - startTime);
    if (delay <= 0)
      return;
    synchronized (lock) {
      lock.wait(delay);
    }
  }

  public void run2() throws InterruptedException {
    int channels = getChannelCount();
    int lastIndex = getLastIndex();
    int peekIndex = peekIndex();
    int width = getWidth();
    int height = getHeight();

    // The source is opened and started before onOpen. The outer loop repeats until isReady returns
    // true, which with the default isReady is after the first pass.
    source.open();
    int frameCount = source.getFrameCount();
    int sampleRate = source.getSampleRate();
    source.start();

    onOpen(source);

    try {
      for(;;) {
        if (!running)
          return;

        boolean decode = this.hasFrame();
        boolean sync = this.isSyncRequired();
        Frame2 frame = readFrame(source, looping, buffering, sync, false, decode);
        if (frame != null) {
          onFrame(frame);
          // The clock is rebased on the first frame of each run of frames, so pacing starts from
          // the current position.
          resetClock();

          while (running && frame != null) {
            long millis = frame.timestamp / 1000;
            this.throttle(frame, millis, buffering, this.lowLatency, startTime);
            this.dispatch(frame, millis);
            frame = readFrame(source, looping, buffering, sync, false, decode);
          }
        }

        if (!running)
          return;
        if (isReady(source))
          break;
      };
    }
    finally {
      // Runs on every exit, including after stop(true) or an interrupt.
      close();
    }
  }
}
