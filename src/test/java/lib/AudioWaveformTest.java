package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The waveform of an audio file (min and max per column and channel, and the peak of each channel), as the audio
 * editor and the clips of the timeline compute it, and its disk cache.
 * tone.wav: 1 s at 8 kHz, 16 bit; left 0.5 * sine of 440 Hz, right -0.25 * |sine of 220 Hz| (never above 0).
 */
class AudioWaveformTest {
  static File tone(Path dir) throws Exception {
    // a copy of its own per run, so that the cache of an earlier run is not found
    File copy = dir.resolve("tone.wav").toFile();
    // Files.copy fails on an existing target, so every run needs a fresh temp dir.
    Files.copy(new File(AudioWaveformTest.class.getResource("/audio/tone.wav").toURI()).toPath(), copy.toPath());
    return copy;
  }

  @Test
  void computesTheWaveformOfEachChannelAndKeepsItOnDisk(@TempDir Path dir) throws Exception {
    StringTable strings = new StringTable(new File("text/en_US.txt"));
    File media = tone(dir), project = dir.resolve("a.v2mx").toFile();
    List<Object> done = new ArrayList<>();
    EventHandler listener = (code, analyzer, data) -> done.add(analyzer);

    // as AudioEditor.rebuildBuffers: 100 columns, both channels, audio stream 0
    DiskCache first = new DiskCache(strings, project, media.getAbsolutePath(), 100, listener, -1, null);
    // 2 gives the two channels asserted below; 1 further down gives one.
    first.seekToFrame(2);
    first.setLimit(0);
    first.prepare();
    // Run on the test thread, so the analysis is done before the asserts. The listener gets the
    // analyzer once.
    first.run();
    assertEquals(List.of(first), done);

    short[][][] wave = first.getFrames();
    assertEquals(2, wave.length);
    assertEquals(100, wave[0].length);
    // 10 ms a column: each holds whole periods of both tones
    for (int column = 0; column < 100; column++) {
      // The left channel spans ±0.5 × 32768 = ±16384. The right channel never goes above 0, so its
      // max is 0 and its min is −8192.
      assertEquals(16384, wave[0][column][0], 300, "left max " + column);
      assertEquals(-16384, wave[0][column][1], 300, "left min " + column);
      assertEquals(0, wave[1][column][0], 300, "right max " + column);
      assertEquals(-8192, wave[1][column][1], 300, "right min " + column);
    }
    short[] peaks = first.getPeaks();
    assertEquals(16384, peaks[0], 50);
    // a peak below zero counts as much as one above
    assertEquals(8192, peaks[1], 50);

    // a second analysis of the same file with the same sizes reads the cache instead of decoding
    DiskCache second = new DiskCache(strings, project, media.getAbsolutePath(), 100, listener, -1, null);
    second.seekToFrame(2);
    second.setLimit(0);
    second.prepare();
    // stopped before it runs: it could not decode anything
    second.stop(true);
    second.run();
    short[][][] cached = second.getFrames();
    for (int channel = 0; channel < 2; channel++)
      for (int column = 0; column < 100; column++)
        assertArrayEquals(wave[channel][column], cached[channel][column]);
    // The peaks come back from the cache as well.
    assertArrayEquals(peaks, second.getPeaks());

    // a mono strip of the same file (as a clip of the timeline draws it) is another entry
    DiskCache mono = new DiskCache(strings, project, media.getAbsolutePath(), 100, listener, -1, null);
    mono.seekToFrame(1);
    mono.setLimit(0);
    mono.prepare();
    mono.run();
    assertEquals(1, mono.getFrames().length);
    // Only a lower bound is asserted for the mono peak.
    assertTrue(mono.getPeaks()[0] > 8000, "mono peak " + mono.getPeaks()[0]);

    // an empty cache file (its writing cut short) is dropped by the clean-up at start, which goes on
    File empty = new File(JobQueue.getTempDir(strings), "awf/0/0/empty.awf");
    empty.getParentFile().mkdirs();
    empty.createNewFile();
    // Must not throw on the empty file, and must remove it.
    DiskCache.cleanCache(strings);
    assertFalse(empty.exists());
  }
}
