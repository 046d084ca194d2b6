package lib;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;

/** A player that runs its decode loop on a thread of its own and can be paused between two frames:
 *  base of the scene streams and of the preview players.
 */
public class FilterBase extends FramePlayer {

  /** 0 when a step may follow: the picture of the last step was read */
  public int state = 0;
  /** the source is open and the decode loop may hand out frames */
  public volatile boolean started = false;
  /** the decode loop waits between two frames (paused), so it can be seeked */
  public volatile boolean ready = false;
  /** the decode loop has ended */
  public volatile boolean done = false;
  private volatile boolean paused = false;
  /** stop came, maybe before the decode loop opened the source */
  private volatile boolean stopped = false;
  private boolean single = false;
  private final Object gate = new Object();

  public FilterBase(String uri, boolean video, String videoCodec, boolean audio, String audioCodec) {
    super(uri, video, videoCodec, audio, audioCodec);
  }

  public final boolean isCancelled() {
    return !running;
  }

  public final boolean isDone() {
    return done;
  }

  /** open the source and prepare playback, once */
  public final void openSource() {
    if (!started)
      prepare();
  }

  @Override
  public void prepare() {
    super.prepare();
    started = true;
  }

  /** back to the state before the source is opened */
  public final void initState() {
    started = false;
    ready = false;
    done = false;
    paused = false;
    state = 0;
    single = false;
  }

  /** take the picture size from a video stream of the file */
  public final void configure(AVStream stream) {
    AVCodecParameters par = stream.codecpar();
    setRange(par.width(), par.height());
  }

  public final boolean hasSubtitles() {
    return hasFrame();
  }

  public final int getChannels() {
    return getFrameCount();
  }

  public boolean isMedia() {
    return true;
  }

  /** a picture is due */
  public void emitVideo(Frame2 frame, long millis) {
  }

  /** a subtitle is due */
  public void emitAudio(Frame2 frame, long millis) {
  }

  @Override
  public void onFrameReady(Frame2 frame, long millis) {
    if (isMedia())
      emitVideo(frame, millis);
  }

  @Override
  protected void onFrameTimed(Frame2 frame, long millis) {
    emitAudio(frame, millis);
  }

  /** the decode loop stops before its next frame */
  public void pause() {
    paused = true;
  }

  public void resume() {
    synchronized (gate) {
      paused = false;
      resetClock();
      gate.notifyAll();
    }
  }

  /** the stream may run again after it ended */
  public void reset() {
    done = false;
  }

  /** seek while paused */
  public void seekFrame(long millis) {
    seekToMillis(millis);
  }

  /** while paused, let the next frame through */
  protected final void showNext() {
    synchronized (gate) {
      single = true;
      gate.notifyAll();
    }
  }

  /** pause, and wait until the decode loop has stopped */
  public final void pauseOutput() {
    pause();
    synchronized (gate) {
      while (running && !ready && !done)
        try {
          gate.wait(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
    }
  }

  public final void resumeOutput() {
    resume();
  }

  /** the decode loop; an interrupt ends it */
  @Override
  public void run2() {
    openSource();
    // a stop before the source was open (and running) ends the loop at once
    if (stopped)
      running = false;
    try {
      super.run2();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public Frame2 readFrame(Canvas2 cap, boolean processAudio, boolean processVideo, boolean sync, boolean throttle, boolean peek) {
    synchronized (gate) {
      while (paused && running && !single) {
        ready = true;
        try {
          gate.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          ready = false;
          return null;
        }
      }
      ready = false;
      if (single)
        state = 0;
      single = false;
    }
    return super.readFrame(cap, processAudio, processVideo, sync, throttle, peek);
  }

  /** at the end: wait, paused, for a seek or a stop */
  @Override
  protected boolean isReady(Canvas2 cap) {
    if (!running)
      return true;
    pause();
    return false;
  }

  @Override
  public void close() {
    done = true;
    super.close();
    synchronized (gate) {
      gate.notifyAll();
    }
  }

  @Override
  public void stop(boolean forced) {
    stopped = true;
    super.stop(forced);
    synchronized (gate) {
      gate.notifyAll();
    }
  }
}
