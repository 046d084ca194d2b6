package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** FFmpeg sources and players on a 3 s clip: 64x48 mpeg4 at 10 fps, mono mp2 at 22050 Hz,
 *  subrip subtitles "Hello" (0.5-1.2 s) and "World" (1.5-2.5 s), all 22 ms later in the file. */
class MediaDecodeTest {
  /**
   * Absolute path, because the players take a path string rather than a File.
   */
  static final String CLIP = clip();

  static String clip() {
    try {
      return new File(MediaDecodeTest.class.getResource("/media/clip.mkv").toURI()).getAbsolutePath();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Records what the decode loop hands out; no sound device is asked for. */
  static class Recorder extends FramePlayer {
    final List<Long> video = new ArrayList<>(), audio = new ArrayList<>(), subtitleTimes = new ArrayList<>();
    final List<String> subtitles = new ArrayList<>();
    int width, height, channels;
    Object samples;

    /**
     * Audio is decoded but never sent to a sound device; processFrame records it instead.
     */
    Recorder(boolean video, boolean audio) {
      super(CLIP, video, null, audio, null);
    }

    @Override
    protected FilterKey createOptions() {
      return null;
    }

    @Override
    public void onFrameReady(Frame2 frame, long millis) {
      video.add(millis);
      width = frame.width;
      height = frame.height;
      // Holds the pixel format, not a channel count.
      channels = frame.pixelFormat;
    }

    @Override
    public void processFrame(Frame2 frame, long millis, int bufferSize) {
      audio.add(millis);
      samples = frame.buffers[0];
    }

    @Override
    protected void onFrameTimed(Frame2 frame, long millis) {
      subtitleTimes.add(millis);
      subtitles.add(new String(frame.subtitleData.array(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void probesTheStreamsAsImportDoes() throws Exception {
    MediaPlayer player = new MediaPlayer(CLIP, true, true) {
      @Override
      protected FilterKey createOptions() {
        return null;
      }
    };
    player.prepare();
    try {
      Canvas2 source = player.source;
      FlexMap metadata = new FlexMap();
      source.readMetadata(metadata);
      assertEquals("Sample", metadata.get("title"));
      assertEquals(3030, source.convertTime(1000L));
      assertEquals(3, source.getStreamCount());
      assertEquals(0, source.getStreamType(0));
      assertEquals(1, source.getStreamType(1));
      assertEquals(3, source.getStreamType(2));
      assertEquals("mpeg4", source.getCodecName(source.getCodecId(0)));
      assertEquals("srt", source.getCodecName(source.getCodecId(2)));
      assertEquals("eng", source.getLanguage(2));
      Dimension2 size = source.getFrameSize(new Dimension2(), 0);
      assertEquals(64, size.width);
      assertEquals(48, size.height);
      assertEquals(10.0, source.getFrameRate(0), 1e-9);
      assertEquals(22050, source.getSampleRate());
      assertEquals(1, source.countFrames(1));
      assertEquals(32000, source.estimateBitrate(1, new File(CLIP).length()));
      // the streams the player picked, and its output formats
      assertEquals(0, player.getChannelCount());
      assertEquals(1, player.getLastIndex());
      assertEquals(3, player.getType()); // BGR24; the filtered players ask for ARGB
    } finally {
      player.stop(false);
    }
  }

  @Test
  void decodesFramesAndSamplesFromATimeAtASpeedThroughAVideoFilter() throws Exception {
    Recorder player = new Recorder(true, true);
    player.addVideoFilter(false, "scale=32:24");
    player.prepare();
    player.seekTo(1_000_000);
    player.setSpeed(4f);
    long start = System.nanoTime();
    player.run2();
    // Wall-clock ms of the whole decode loop.
    long wall = (System.nanoTime() - start) / 1_000_000;

    assertEquals(32, player.width);
    assertEquals(24, player.height);
    assertEquals(4, player.channels); // ARGB
    // the exact seek stops at the picture of 1 s; the sound goes on from the samples stored after it
    assertTrue(player.audio.get(0) >= 950 && player.audio.get(0) <= 1500, player.audio.toString());
    assertTrue(player.video.get(0) >= 950 && player.video.get(0) <= 1050, player.video.toString());
    assertTrue(player.video.get(player.video.size() - 1) >= 2800, player.video.toString());
    assertTrue(player.audio.size() > 20, player.audio.toString());
    assertTrue(player.samples instanceof FloatBuffer); // planar float for the mixer
    // 2 s of clip at 4x: a quarter of the time, not as fast as it decodes
    assertTrue(wall > 250 && wall < 1500, wall + " ms");
  }

  @Test
  void aStreamPausesBetweenFramesAndSeeksWhilePaused() throws Exception {
    List<Long> shown = new ArrayList<>();
    FilterBase stream = new FilterBase(CLIP, true, null, false, null) {
      @Override
      public void emitVideo(Frame2 frame, long millis) {
        synchronized (shown) {
          shown.add(millis);
        }
      }
    };
    stream.setSpeed(2f);
    Thread thread = new Thread(stream::run2);
    thread.start();
    // Wait for 3 pictures at 2x, which stays well under 1.5 s of clip.
    while (shown.size() < 3)
      Thread.sleep(5);
    stream.pause();
    // Pause only takes effect between frames; ready marks that the loop has stopped.
    while (!stream.ready)
      Thread.sleep(5);
    int before;
    synchronized (shown) {
      before = shown.size();
    }
    Thread.sleep(200);
    assertEquals(before, shown.size()); // nothing while paused
    assertTrue(shown.get(before - 1) < 1500, shown.toString());
    stream.seekFrame(2000);
    stream.resume();
    // The stream pauses at its end instead of finishing, so this join times out and the thread is
    // still alive.
    thread.join(1500);
    assertTrue(shown.get(before) >= 1900, shown.toString()); // on from the seek
    // at its end it waits, paused, for a seek or a stop
    assertTrue(thread.isAlive() && stream.ready && !stream.isDone());
    stream.stop(true);
    thread.join(5000);
    assertTrue(stream.isDone());
  }

  @Test
  void decodesTheSubtitleStreamAndFindsTheRangeAtATime() throws Exception {
    Recorder player = new Recorder(true, false);
    player.setMode(2);
    player.prepare();
    // 100x speed makes the loop run about as fast as it decodes.
    player.setSpeed(100f);
    player.run2();
    // Times include the 22 ms start offset: 0.5 s + 22 and 1.5 s + 22.
    assertEquals(List.of(522L, 1522L), player.subtitleTimes); // the file starts at 22 ms
    assertTrue(player.subtitles.get(0).endsWith("Hello"), player.subtitles.get(0));
    assertTrue(player.subtitles.get(1).endsWith("World"), player.subtitles.get(1));

    // 1.0 s: the next subtitle starts at 1.522 s, and nothing starts between it and the start
    assertArrayEquals(new long[] {0, 1522}, FFmpegSubtitleDecoder.findSubtitleRange(new File(CLIP), 2, 1000));
    // after the last subtitle: a 2 s range from the time
    assertArrayEquals(new long[] {2600, 4600}, FFmpegSubtitleDecoder.findSubtitleRange(new File(CLIP), 2, 2600));
  }

  /** The clip player (sound to no device), as the clip's buttons and ruler drive it: the times of its pictures. */
  static class Shown extends Player {
    final List<Long> times = new ArrayList<>();

    Shown() {
      super(null, null, null, null, false, CLIP, true, null, true, null);
    }

    @Override
    protected FilterKey createOptions() {
      return null;
    }

    @Override
    public synchronized void onFrameReady(Frame2 frame, long millis) {
      times.add(millis);
      notifyAll();
    }

    /** the time of the picture after the first n, or -1 when none comes */
    synchronized long after(int n) throws InterruptedException {
      // Waits at most 3 s in 50 ms steps; onFrameReady's notifyAll wakes it sooner.
      for (long end = System.currentTimeMillis() + 3000; times.size() <= n && System.currentTimeMillis() < end; )
        wait(50);
      return times.size() > n ? times.get(n) : -1;
    }
  }

  @Test
  void theClipPlayerGoesOnFromWhereTheRulerSeeks() throws Exception {
    Shown player = new Shown();
    player.prepare();
    player.play();
    assertTrue(player.after(0) >= 0);
    player.setVolume(2000L); // Clip: the ruler (-36), the time fields and "to start" (301)
    int n = player.times.size();
    long next = player.after(n);
    // The next picture after seeking to 2 s, with room for the 22 ms offset and frame timing.
    assertTrue(next >= 1900 && next < 2300, player.times.toString());
    player.stop(true);
  }

  @Test
  void aSelectedClipShowsItsFirstPictureAndEachStepShowsOne() throws Exception {
    Shown player = new Shown();
    player.prepare();
    player.moveBy(0); // Clip -34: the clip is selected
    // The first picture sits at the file's 22 ms start offset.
    assertEquals(22L, player.after(0));
    player.moveBy(5); // hold-seek: a step of 5 pictures lets the sound before the picture through
    // 5 pictures at 10 fps is 500 ms, so 22 + 500.
    assertEquals(522L, player.after(1));
    player.stop(true);
  }

  @Test
  void theClipPlayerShowsTheLinesOfTheSubtitleStream() throws Exception {
    PictureLoader.register(new AwtImageFactory());
    OverlayLayer overlay = (OverlayLayer) new WorkspaceView((byte) 0).getChild(1);
    Player player = new Player(overlay, null, null, null, false, CLIP, true, null, false, null);
    player.setMode(2); // ScaledClip: the clip's subtitle track
    player.prepare();
    player.play();
    // Waits up to 2 s for the player to hand the overlay its subtitle layer.
    for (int i = 0; i < 100 && overlay.getBaseLayer() == null; i++)
      Thread.sleep(20);
    player.stop(true);
    overlay.getBaseLayer().setPlayResolution(48, 180); // as the laid out overlay does
    PictureLoader pic = PictureLoader.create(320, 180, 0, false);
    // 800 ms falls within "Hello", which shows from 0.522 s to 1.222 s.
    overlay.getBaseLayer().render(pic.getCanvas(), 800, 320, 180, 0, 0); // "Hello" shows from 0.522 s
    pic.getCanvas().flush2();
    int lit = 0;
    // Alpha is masked off, so only non-black pixels count as lit.
    for (int p : pic.copyPixels(null, true)) if ((p & 0xFFFFFF) != 0) lit++;
    assertTrue(lit > 0);
  }
}
