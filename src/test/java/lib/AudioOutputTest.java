package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Audio output: the device list, the focus modes that give a player its line, the speed control, the level listener,
 * and the fallback to NullOutput when there is no device.
 */
class AudioOutputTest {
  /** The sound card of these tests: devices that take 16-bit lines only and keep what is written to them. */
  static final class TestCard implements ImageSource {
    final List<FilterKey> devices = new ArrayList<>();
    final List<AudioSink> lines = new ArrayList<>();

    /**
     * 1 when the channel count asked is at most key.level.
     */
    @Override public byte sampleAt(FilterKey key, int channels) { return (byte) (channels <= key.level ? 1 : 0); }
    /**
     * Only 16-bit formats are taken, so the 32-bit request in the tests must be negotiated down.
     */
    @Override public byte sampleAtPoint(FilterKey key, StreamFormat f) { return (byte) (f.bitDepth == 16 ? 1 : 0); }
    @Override public boolean isReady() { return true; }
    /**
     * A snapshot, so clearing devices cannot disturb an iteration already running.
     */
    @Override public Iterable getSamples() { return new ArrayList<>(devices); }

    /** Like JavaSoundProvider: a blocking line for realtime use, else a line with its own queue thread. */
    @Override
    public AudioSink sampleRegion(FilterKey key, StreamFormat f, boolean realtime, double start, int size) {
      // Realtime lines write straight through. Other lines write from their own queue thread.
      AudioSink line = realtime ? new Line(f) : new QueuedLine(f, start, size);
      lines.add(line);
      return line;
    }

    /**
     * Bytes of the most recently created line. This throws if no line was created yet.
     */
    byte[] written() { AudioSink l = lines.get(lines.size() - 1); return l instanceof Line ? ((Line) l).out.toByteArray() : ((QueuedLine) l).out.toByteArray(); }
  }

  static final class Line extends SpeedController {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Line(StreamFormat f) { super(f); }
    /**
     * The queue thread writes while the test reads with toByteArray, hence the lock on out.
     */
    @Override protected void writeBytes(byte[] buf, int len) { synchronized (out) { out.write(buf, 0, len); } }
    @Override public void prepare() { }
    @Override public void drain() { }
    @Override public void stop() { }
  }

  static final class QueuedLine extends ThreadedAudioSink {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    QueuedLine(StreamFormat f, double start, int size) { super(f, start, size); }
    @Override protected void writeBytes(byte[] buf, int len) { synchronized (out) { out.write(buf, 0, len); } }
  }

  static final TestCard card = new TestCard();

  @BeforeAll
  static void plugIn() {
    card.devices.add(new FilterKey(card, "Test card 1", "first", 48000, 16, 2, null));
    card.devices.add(new FilterKey(card, "Test card 2", "second", 48000, 16, 6, null));
    AudioSink.register(card);
  }

  @AfterAll
  static void unplug() {
    // The provider stays registered but lists no devices after this.
    card.devices.clear();
  }

  @TempDir
  static Path dir;

  /** Runs the body with melib.audio_focus_mode set in a copy of the settings, then releases the shared output. */
  static void withFocusMode(int mode, ThrowingBody body) throws Exception {
    Field file = ConfigStore.class.getDeclaredField("file");
    Field store = ConfigStore.class.getDeclaredField("store");
    file.setAccessible(true);
    store.setAccessible(true);
    Object oldFile = file.get(null), oldStore = store.get(null);
    // Mode 2 is used by several tests in the same static temp dir, so the copy may already exist.
    File copy = dir.resolve("libjp-" + mode + ".json").toFile();
    Files.copy(new File("libjp.json").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    try {
      file.set(null, copy);
      store.set(null, null);
      ConfigStore.set("melib", "audio_focus_mode", mode);
      try {
        body.run();
      } finally {
        // Released even when the body fails, and before the settings are restored.
        AudioFocusProcessor.releaseFocusMode();
      }
    } finally {
      file.set(null, oldFile);
      store.set(null, oldStore);
    }
  }

  interface ThrowingBody { void run() throws Exception; }

  /** 800 frames of two channels: the first 100 frames at 0.9, then 0.5 on the left and -0.25 on the right. */
  static float[][] block() {
    float[][] b = new float[2][800];
    for (int i = 0; i < 800; i++) {
      b[0][i] = i < 100 ? 0.9f : 0.5f;
      b[1][i] = i < 100 ? 0.9f : -0.25f;
    }
    return b;
  }

  static short sample(byte[] pcm, int frame, int channel) {
    // 16-bit big-endian, 2 channels, 4 bytes a frame. For example, frame 3, channel 1 starts at
    // byte (3 × 2 + 1) × 2 = 14.
    int at = (frame * 2 + channel) * 2;
    // The low byte is masked so its sign does not spread into the high byte.
    return (short) ((pcm[at] << 8) | (pcm[at + 1] & 0xFF));
  }

  @Test
  void listsEveryDeviceOfTheRegisteredProvidersOnce() {
    AudioSink.register(new JavaSoundProvider());
    int javaSound = 0;
    for (Object o : new JavaSoundProvider().getSamples()) javaSound++;
    Deque2 names = AudioSink.registeredNames();
    // The two test devices come on top of the JavaSound ones, each counted once although the
    // provider is registered again.
    assertEquals(javaSound + 2, names.size());
    for (Object o : names.elements()) assertTrue(o instanceof FilterKey);
    // a device is looked up by its exact name
    assertSame(card.devices.get(1), AudioSink.lookup(names.elements(), "Test card 2", 4));
    assertNull(AudioSink.lookup(names.elements(), "Test card", 4));
    assertNull(AudioSink.lookup(names.elements(), "", 4));
  }

  @Test
  void withoutAnyDeviceAPlayerGetsNullOutputThatKeepsRealTime() throws Exception {
    AudioSink.register(new JavaSoundProvider());
    // With a real sound card a device would be found, so this case cannot be set up.
    Assumptions.assumeFalse(new JavaSoundProvider().getSamples().iterator().hasNext(), "this machine has a sound card");
    List<FilterKey> plugged = new ArrayList<>(card.devices);
    card.devices.clear();
    try {
      Deque2 names = AudioSink.registeredNames();
      assertEquals(0, names.size());
      assertNull(names.peekValue());
      withFocusMode(2, () -> {
        // The devices were cleared, so lookup yields null as the device.
        AudioSink sink = AudioFocusProcessor.createSource(new StreamFormat(8000, 32, 2), AudioSink.lookup(names.elements(), "Test card 1", 4), 1000.0, 100);
        assertEquals(NullOutput.class, sink.getClass());
        sink.prepare();
        long start = System.nanoTime();
        // Each block of 8 frames at 8 kHz is 1 ms, so 1000 blocks make 1 s.
        for (int i = 0; i < 1000; i++) sink.render(new float[2][8]);
        long ms = (System.nanoTime() - start) / 1_000_000;
        sink.drain();
        sink.stop();
        // 1000 blocks of 8 frames at 8 kHz (1 ms, as the scene mixes) take 1 s, not a sleep's overrun more
        assertTrue(ms >= 990 && ms < 1030, ms + " ms");
      });
    } finally {
      // Restored in finally so the other tests find both devices.
      card.devices.addAll(plugged);
    }
  }

  @ParameterizedTest
  @ValueSource(ints = {0, 1, 2})
  void eachFocusModePlaysToTheDeviceAtTheSetSpeed(int mode) throws Exception {
    withFocusMode(mode, () -> {
      AudioSink sink = AudioFocusProcessor.createSource(new StreamFormat(8000, 32, 2), card.devices.get(0), 1000.0, 100);
      assertEquals(mode == 0 ? QueuedLine.class : mode == 1 ? MixerStream.class : SharedOutput.class, sink.getClass());
      sink.setEnabled(true);
      sink.prepare();
      sink.setVolume(2.0f);
      // from frame 100 on: 700 frames
      sink.render(block(), 2, 100, 700);
      byte[] pcm = new byte[0];
      // Waits until 700 frames (mode 1) or 300 frames of 4 bytes are written, at most 200 × 5 ms =
      // 1 s.
      for (int wait = 0; wait < 200 && pcm.length < (mode == 1 ? 700 : 300) * 4; wait++) {
        Thread.sleep(5);
        pcm = card.written();
      }
      sink.drain();
      sink.stop();
      // the line was negotiated down to 16 bits, 2 channels
      assertEquals(0, pcm.length % 4);
      int frames = pcm.length / 4;
      if (mode == 1) {
        // the software mixer writes the mix as it comes, at normal speed
        assertEquals(700, frames);
      } else {
        // double speed drops every other block of 25 ms (200 frames at 8 kHz): frames 1-200 and 401-600
        assertEquals(300, frames);
      }
      for (int i = 0; i < frames; i++) {
        // 0.5 × 32767 = 16383.5 gives 16383, and −0.25 × 32767 = −8191.75 gives −8191. The delta
        // of 2 allows rounding.
        assertEquals(16383, sample(pcm, i, 0), 2, "left " + i);
        assertEquals(-8191, sample(pcm, i, 1), 2, "right " + i);
      }
    });
  }

  @Test
  void theLevelMeterReceivesTheLevelOfEachChannel() throws Exception {
    // Two bars with a maximum of 32767, so levels are in 16-bit sample units.
    VolumeSlider meter = new VolumeSlider("LR");
    meter.setBarCount(2);
    meter.setMaxLevel(32767L);
    AudioFocusProcessor player = new AudioFocusProcessor(new OverlayLayer(), new SliderNumber(), new CheckBox(), meter,
        "test", false, "none.wav", false, null, true, null);
    withFocusMode(2, () -> {
      AudioSink sink = AudioFocusProcessor.createSource(new StreamFormat(8000, 32, 2), card.devices.get(0), 1000.0, 100);
      sink.setErrorHandler(player);
      sink.setEnabled(true);
      sink.prepare();
      sink.render(block(), 2, 100, 700);
      sink.drain();
      // the queue thread may still be writing the last block
      for (int wait = 0; wait < 200 && meter.levels[1] == 0; wait++) Thread.sleep(5);
      sink.stop();
    });
    // The right channel is negative (−0.25) but its level is 8191: the meter holds magnitudes.
    assertEquals(16383L, meter.levels[0], 2);
    assertEquals(8191L, meter.levels[1], 2);
  }
}
