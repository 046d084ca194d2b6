package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An audio clip played as the program plays it (Clip.createPlayer): an AudioTrack, shown in the audio editor of the
 * player, to the output line of the shared focus mode, at double speed, with the meters of the editor rows and the
 * master meter under the timeline fed while it plays.
 * tone.wav: 1 s at 8 kHz, 16 bit; left 0.5 * sine of 440 Hz, right -0.25 * |sine of 220 Hz|.
 */
class AudioPlaybackTest {
  /**
   * A card of its own, so its devices and written lines are apart from AudioOutputTest's card.
   */
  static final AudioOutputTest.TestCard card = new AudioOutputTest.TestCard();

  @BeforeAll
  static void plugIn() {
    // as AWT_1080.main: pictures are drawn through AWT
    PictureLoader.register(new AwtImageFactory());
    card.devices.add(new FilterKey(card, "Playback card", "test", 48000, 16, 2, null));
    AudioSink.register(card);
  }

  @AfterAll
  static void unplug() {
    card.devices.clear();
  }

  /**
   * Meters show the current level only, so the highest value seen across polls is kept.
   */
  static long max(VolumeSlider meter, int bar, long seen) {
    return Math.max(seen, meter.levels[bar]);
  }

  @Test
  void playsAnAudioClipWithOneEditorRowPerChannelAndItsMeters() throws Exception {
    String tone = new File(AudioPlaybackTest.class.getResource("/audio/tone.wav").toURI()).getAbsolutePath();
    ActionDispatcher dispatcher = new ActionDispatcher(new StringTable(new File("text/en_US.txt")));
    WorkspaceView workspace = dispatcher.session.getWorkspace();
    PlayerRoot root = workspace.getPanelOne().getTrackView();
    PlayerView view = root.getPlayerView();
    VolumeSlider master = workspace.getEditorPane().getTimeline();
    AudioEditor editor = root.getLayout().getFirstView();
    FilterKey device = card.devices.get(0);

    // as Clip.createPlayer: the player, its audio stream, and the audio editor
    AudioTrack track = new AudioTrack(view.createLayout(), root.getMarkerBar(), view.createMarkerBar(), master, "test", tone, "pcm_s16le") {
      @Override
      protected FilterKey createOptions() {
        return device;
      }
    };
    track.setTrackIndex(0);
    editor.load(track, new File(tone), 0);

    // one row per channel: its number, its waveform and its meter
    assertEquals(2, editor.childCount());
    for (int i = 0; i < 2; i++) {
      Container row = (Container) editor.getChild(i);
      assertEquals(Integer.toString(i + 1), ((TextLabel) row.getChild(0)).describe());
      assertTrue(row.getChild(1) instanceof ImageViewer);
      assertTrue(row.getChild(2) instanceof VolumeSlider);
    }
    VolumeSlider left = (VolumeSlider) ((Container) editor.getChild(0)).getChild(2);
    VolumeSlider right = (VolumeSlider) ((Container) editor.getChild(1)).getChild(2);

    track.prepare();
    // as Clip on command 301: the player takes the shared line
    if (AudioFocusProcessor.isExclusiveFocus())
      track.setPaused(true);
    track.setSpeed(2f);
    long start = System.nanoTime();
    track.play();
    long leftMax = 0, rightMax = 0, masterLeft = 0, masterRight = 0;
    // Polls every 2 ms until 950 ms of media have played, at most 1000 rounds.
    for (int wait = 0; wait < 1000 && track.getTimeMillis() < 950; wait++) {
      Thread.sleep(2);
      leftMax = max(left, 0, leftMax);
      rightMax = max(right, 0, rightMax);
      masterLeft = max(master, 0, masterLeft);
      masterRight = max(master, 1, masterRight);
    }
    long wall = (System.nanoTime() - start) / 1_000_000;
    track.stop(true);

    // the editor rows: the decoded 16-bit samples of each channel
    assertEquals(16384, leftMax, 300);
    assertEquals(8192, rightMax, 300);
    // the master meter: the samples written to the line, per channel
    assertEquals(16384, masterLeft, 300);
    assertEquals(8192, masterRight, 300);
    // double speed: the second of sound plays in about half a second, and about half of its frames reach the line
    assertTrue(wall > 350 && wall < 900, wall + " ms");
    // 4 bytes a frame. For 1 s at 8 kHz the bounds are 2400 to 4800 frames.
    int frames = card.written().length / 4, decoded = track.getSampleRate();
    assertTrue(frames > decoded * 3 / 10 && frames < decoded * 6 / 10, frames + " of " + decoded + " frames");
  }

  @Test
  void theAudioEditorStaysShownAndDrawsAClipOfOtherChannels() throws Exception {
    ActionDispatcher dispatcher = new ActionDispatcher(new StringTable(new File("text/en_US.txt")));
    PlayerRoot root = dispatcher.session.getWorkspace().getPanelOne().getTrackView();
    PlayerView view = root.getPlayerView();
    AudioEditor editor = root.getLayout().getFirstView();
    // Gives the session a backend to measure with, so the layout at 1280 × 1024 can run.
    UiWidgetsTest.Window window = new UiWidgetsTest.Window();
    new GameCanvas(dispatcher.session).setBackend(window);
    dispatcher.session.layout(window.measure, 0, 0, 1280, (byte) 3, 1024, (byte) 3);

    // as Clip on command -34: the stereo tone, then the mono sound of a video, each prepared in the clip player
    for (String clip : new String[] {"/audio/tone.wav", "/media/clip.mkv"}) {
      File file = new File(AudioPlaybackTest.class.getResource(clip).toURI());
      // The audio stream index: 0 in the wav, 1 in the mkv.
      int stream = clip.endsWith("wav") ? 0 : 1;
      AudioTrack track = new AudioTrack(view.createLayout(), root.getMarkerBar(), view.createMarkerBar(),
          dispatcher.session.getWorkspace().getEditorPane().getTimeline(), "test", file.getAbsolutePath(), null);
      track.setTrackIndex(stream);
      editor.load(track, file, stream);
      track.prepare();
      // Stopped right after prepare: no sound is played, and the editor keeps the last clip.
      track.stop(true);
    }
    // the editor, not the picture of the player, is shown, with the waveform of the one channel
    assertTrue(editor.visible);
    assertEquals(1, editor.childCount());
    // The waveform arrives later. This waits up to 200 × 25 ms = 5 s for one channel.
    for (int wait = 0; wait < 200 && (editor.samples == null || editor.samples.length != 1); wait++)
      Thread.sleep(25);
    assertEquals(1, editor.samples.length);
  }
}
