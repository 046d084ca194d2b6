package lib;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

/** Preview player of one clip: decodes on a thread of its own, shows the pictures on the overlay,
 *  plays the sound, and is started, paused, seeked and stepped from the player's buttons.
 */
public class Player extends FilterBase {

  private final OverlayLayer display;
  private final SliderNumber position;
  private final Toggleable playToggle;
  private final String tag;
  private PictureLoader texture;
  private int[] pixels;
  private int audioStream = -1;
  private Thread thread;

  public Player(OverlayLayer display, SliderNumber position, Toggleable playToggle, String tag, boolean looping,
      String path, boolean hasVideo, String videoCodec, boolean hasAudio, String audioCodec) {
    super(path, hasVideo, videoCodec, hasAudio, audioCodec);
    this.display = display;
    this.position = position;
    this.playToggle = playToggle;
    this.tag = tag;
    wrapAround = looping;
    pause();
  }

  public final SliderNumber getSink() {
    return position;
  }

  public final OverlayLayer getOverlay() {
    return display;
  }

  /** the audio stream, or -1 for none */
  public final void setTrackIndex(int stream) {
    audioStream = stream;
    setLimit(stream < 0 ? Integer.MAX_VALUE : stream);
  }

  /** the video stream */
  public final void setOffset(int stream) {
    setMaxFrames(stream < 0 ? Integer.MAX_VALUE : stream);
  }

  /** the audio stream; it plays when it is 0 or more */
  public void setEnabled(int stream) {
    setTrackIndex(stream);
  }

  public boolean isEnabled() {
    return audioStream >= 0;
  }

  /** seek to a time in milliseconds (the ruler, the time fields, "to start") and show the picture there */
  public final void setVolume(long millis) {
    seekFrame(millis);
    showNext();
  }

  /** the output for the sound; {@link AudioFocusProcessor#createSource} gives a silent one without a device */
  public AudioSink prepareSource(StreamFormat format, FilterKey options) {
    return AudioFocusProcessor.createSource(format, options, source.getRate(), 1000);
  }

  @Override
  protected AudioSink createProcessor(StreamFormat format, FilterKey options) {
    return prepareSource(format, options);
  }

  @Override
  public void prepare() {
    super.prepare();
    // the player of an audio clip leaves the audio editor in view (AudioEditor.load)
    if (display != null && !(this instanceof AudioTrack)) {
      display.setSource(this);
      display.refresh3();
    }
  }

  /** start the decode thread, or go on after a pause */
  public final void play() {
    resume();
    startThread();
  }

  /** opens the source and starts the decode thread, once: play and a step may come from two threads at a time */
  private synchronized void startThread() {
    if (thread != null)
      return;
    openSource();
    (thread = new Thread(this::run2, tag == null ? "Player" : tag)).setDaemon(true);
    thread.start();
  }

  /** stop at the current picture */
  @Override
  public void reset() {
    pause();
  }

  /** step by a number of pictures (of 100 ms without video) and show the picture there; 0 shows the current one */
  public final void moveBy(int step) {
    long stepMicros = buffering ? (long) (getFrameTime() * 1000000) : 100000;
    long time = getTimeMicros() + step * stepMicros;
    state = 1;
    seekTo(time < 0 ? 0 : time);
    showNext();
    startThread();
  }

  @Override
  public void onFrameReady(Frame2 frame, long millis) {
    // the picture's time moves the position bar (type 0: only the time display follows)
    if (position != null)
      position.setValueInternal(millis, 0, true, false);
    if (display == null)
      return;
    if (texture == null || texture.getWidth() != frame.width || texture.getHeight() != frame.height) {
      texture = PictureLoader.create(frame.width, frame.height, 0, true);
      display.setSize(frame.width, frame.height); // the picture size the subtitles are laid out in
    }
    pixels = Bytes.applyFrame(frame, texture, pixels);
    display.startTime = millis;
    display.setImage(texture);
    display.refresh3();
  }

  /** a line of the subtitle stream, shown on the overlay from its time */
  @Override
  @SneakyThrows
  public void emitAudio(Frame2 frame, long millis) {
    if (display != null)
      display.setSubtitleData(0, new String(frame.subtitleData.array(), StandardCharsets.UTF_8), millis, source);
  }

  @Override
  public void processFrame(Frame2 frame, long millis, int bufferSize) {
    if (getProcessor() == null)
      return;
    super.processFrame(frame, millis, bufferSize);
  }

  /** at the end: wait, paused, for a seek or a stop; the play button shows it */
  @Override
  protected boolean isReady(Canvas2 cap) {
    if (super.isReady(cap))
      return true;
    if (playToggle != null)
      playToggle.setEnabled2(false);
    return false;
  }

  @Override
  public void stop(boolean forced) {
    super.stop(forced);
    thread = null;
  }
}
