/*
 * Tests the subtitle readers end to end. `load` writes the text to a temporary file and picks a
 * renderer by extension, `at` asks it for the event fields shown at a millisecond time, and
 * `rendered` draws that time onto a black 320x180 picture. The first two tests check parsing and
 * timing; the others check by counting changed pixels, rows or red pixels. The drawing tests
 * register an `AwtImageFactory` before any picture is created.
 */
package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Subtitle files put on the timeline ('t' clips): .srt and .ass events found by time. */
class ProjectSubtitleTest {

  /** As SubtitleDocument.createRenderer reads a file: .ass/.ssa by SsaSubtitleRenderer, .srt by AssReader. */
  static SsaSubtitleRenderer load(Path dir, String name, String text) throws Exception {
    File file = dir.resolve(name).toFile();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    // Only the extension decides the reader: "a.srt" gets an `AssReader`, while "b.ass" and
    // "e.ssa" get an `SsaSubtitleRenderer`.
    return SsaSubtitleRenderer.isSsaExtension(FileUtils.getExtension(name)) ? new SsaSubtitleRenderer(in) : new AssReader(in);
  }

  /** The fields (start, end, style, margins, text) of the event shown at the time, or null. */
  static char[][] at(SsaSubtitleRenderer r, long time) {
    // The renderer's own reader, buffers and format are passed back in, so repeated calls share
    // its state.
    return r.parseEventFields(time, r.lineReader, r.lineBuffer, r.eventFields, r.eventFormat, r.currentFields);
  }

  @Test
  void srtEventsAreFoundByTime(@TempDir Path dir) throws Exception {
    SsaSubtitleRenderer r = load(dir, "a.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n"
        + "2\n00:00:03,000 --> 00:00:04,000\nSecond, line\n\n");
    assertTrue(r instanceof AssReader);
    assertFalse(r.isEmpty5());
    // The last end time is the end of the final event: 00:00:04,000 gives 4000.
    assertEquals(4000L, r.getLastEnd());

    char[][] first = at(r, 1500);
    // A two-line .srt text comes back as one field, with the line break written as \N.
    assertEquals("Hello\\Nworld", new String(first[6]));
    // .srt has no styles, so each event gets the style name "Default".
    assertEquals("Default", new String(first[2]));
    assertEquals(1000L, r.getStartTime(first));
    assertEquals(2500L, r.getEndTime(first));
    // 2700 falls in the gap between 2500 and 3000, so nothing is shown.
    assertNull(at(r, 2700));
    // 3999 is inside the second event's 3000 to 4000 span.
    assertEquals("Second, line", new String(at(r, 3999)[6]));
  }

  @Test
  void assEventsTakeTheirColumnsFromTheFormatLine(@TempDir Path dir) throws Exception {
    SsaSubtitleRenderer r = load(dir, "b.ass", "[Script Info]\nScriptType: v4.00+\n\n"
        + "[V4+ Styles]\n"
        + "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, "
        + "Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, "
        + "MarginR, MarginV, Encoding\n"
        + "Style: Default,Arial,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,2,2,10,10,10,1\n"
        + "Style: Top,Arial,24,&H0000FFFF,&H000000FF,&H00000000,&H00000000,-1,0,0,0,100,100,0,0,1,2,2,8,10,10,40,1\n\n"
        + "[Events]\n"
        + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
        + "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hello, world\n\n"
        + "Dialogue: 0,0:00:03.00,0:00:04.25,Top,,0,0,12,,{\\b1}Bold\\Nline\n");
    assertFalse(r instanceof AssReader);
    // Text is the tenth of the ten Format columns, so its index is 9.
    assertEquals(9, r.eventFormat.text);
    assertEquals(10, r.eventFormat.count);
    // The .ass time 0:00:04.25 is in hundredths of a second, so it becomes 4250 ms.
    assertEquals(4250L, r.getLastEnd());

    char[][] first = at(r, 2000);
    assertEquals("Default", new String(first[2]));
    // The comma in "Hello, world" stays in the text because Text is the last column.
    assertEquals("Hello, world", new String(first[6]));
    assertNull(at(r, 2600));
    char[][] second = at(r, 3000);
    assertEquals("Top", new String(second[2]));
    // Field 5 holds MarginV, which this event sets to 12.
    assertEquals("12", new String(second[5]));
    assertEquals("{\\b1}Bold\\Nline", new String(second[6]));
    assertEquals(4250L, r.getEndTime(second));
  }

  /** Pixels of a black 320x180 picture that the renderer changed at the time. */
  private static int drawn(SubtitleRenderer r, long time) {
    int n = 0;
    // Any pixel that is not opaque black was drawn by the renderer.
    for (int p : rendered(r, time)) if (p != 0xFF000000) n++;
    return n;
  }

  /** The pixels of a black 320x180 picture that the renderer drew on at the time. */
  private static int[] rendered(SubtitleRenderer r, long time) {
    PictureLoader pic = PictureLoader.create(320, 180, 0, false);
    Canvas g = pic.getCanvas();
    // The picture is filled black first, so the count in `drawn` only sees what the renderer adds.
    g.drawRegion(0xFF000000, 0, 0, 320, 180);
    r.render(g, time, 320, 180, 0, 0);
    // The canvas is flushed before the pixels are copied.
    g.flush2();
    return pic.copyPixels(null, true);
  }

  /** On the preview an event is drawn only while it is shown. */
  @Test
  void eventIsDrawnOnlyWhileItShows(@TempDir Path dir) throws Exception {
    PictureLoader.register(new AwtImageFactory());
    SsaSubtitleRenderer r = load(dir, "d.srt", "1\n00:00:01,000 --> 00:00:02,000\nWWWW\n\n");
    r.setPlayResolution(180, 180);
    // At 500 and 2500 the time is outside the 1000 to 2000 event, so nothing is drawn.
    assertEquals(0, drawn(r, 500));
    assertTrue(drawn(r, 1500) > 0);
    assertEquals(0, drawn(r, 2500));
  }

  /** A style tag inside a line keeps the line on one row: as many rows are drawn as without the tag. */
  @Test
  void aTagInsideALineKeepsItOnOneRow(@TempDir Path dir) throws Exception {
    PictureLoader.register(new AwtImageFactory());
    int plain = rows(dir, "Hello World");
    assertTrue(plain > 0);
    // If the colour tag split the line, more rows would hold drawn pixels than for the plain text.
    assertEquals(plain, rows(dir, "Hello {\\c&H0000FF&}World"));
  }

  private static int rows(Path dir, String text) throws Exception {
    SsaSubtitleRenderer r = load(dir, "f.srt", "1\n00:00:01,000 --> 00:00:02,000\n" + text + "\n\n");
    r.setPlayResolution(180, 180);
    int[] pixels = rendered(r, 1500);
    int n = 0;
    // A row counts once, on its first non-black pixel, so `n` is the number of rows with drawing
    // on them.
    for (int y = 0; y < 180; y++)
      for (int x = 0; x < 320; x++)
        if (pixels[y * 320 + x] != 0xFF000000) { n++; break; }
    return n;
  }

  /** An .ssa file (SSA v4) writes its colours as decimal BGR numbers: 255 is red. */
  @Test
  void ssaDecimalColoursAreRead(@TempDir Path dir) throws Exception {
    PictureLoader.register(new AwtImageFactory());
    SsaSubtitleRenderer r = load(dir, "e.ssa", "[Script Info]\nScriptType: v4.00\n\n[V4 Styles]\n"
        + "Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, TertiaryColour, BackColour, Bold, Italic, "
        + "BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, AlphaLevel, Encoding\n"
        + "Style: Default,Arial,40,255,255,0,0,0,0,1,0,0,2,10,10,10,0,0\n\n[Events]\n"
        + "Format: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
        + "Dialogue: Marked=0,0:00:01.00,0:00:02.00,Default,,0,0,0,,WWWW\n");
    r.setPlayResolution(180, 180);
    PictureLoader pic = PictureLoader.create(320, 180, 0, false);
    r.render(pic.getCanvas(), 1500, 320, 180, 0, 0);
    pic.getCanvas().flush2();
    int red = 0;
    // The alpha byte is masked off, so any pixel whose RGB is pure red counts.
    for (int p : pic.copyPixels(null, true)) if ((p & 0xFFFFFF) == 0xFF0000) red++;
    assertTrue(red > 0);
  }
}
