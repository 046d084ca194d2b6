package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The effect framework: the "+" menu, the property panel, saving and loading, the plugins. */
class EffectFrameworkTest {
  static StringTable table;

  @BeforeAll
  static void load() {
    table = new StringTable(new File("text/en_US.txt"));
    PictureLoader.register(new AwtImageFactory());
    Effect.loadAll();
  }

  /** A clip layer of the given type code ('v' 118, 'a' 97, 't' 116). */
  static Layer layer(final int type) {
    // An anonymous Clip whose getTypeCode returns the given code, so one layer class stands for
    // video, audio and subtitle layers.
    return new Clip(0, 0, "clip", null, 1000L, null, 0, type, null, 1, 1, 0L) {
      @Override
      public int getTypeCode() {
        return type;
      }
    };
  }

  /** The effects the "+" menu offers for the layer, as the tags of its entries. */
  static List<Object> menu(Layer layer) {
    PopupMenu menu = new PopupMenu();
    Effect.addMenuItems(table, menu, null, layer);
    List<Object> tags = new ArrayList<>();
    for (int i = 0; i < menu.childCount(); i++) {
      // Each entry's tag is the effect instance it would add.
      tags.add(((Button) menu.getChild(i)).tag);
    }
    return tags;
  }

  static boolean has(List<Object> tags, Class<?> type) {
    // Exact class match: a subclass of the given type does not count.
    return tags.stream().anyMatch(t -> t.getClass() == type);
  }

  @Test
  void menuListsTheEffectsThatFitEachLayer() {
    List<Object> video = menu(layer(118));
    assertTrue(has(video, BlurFilter.class) && has(video, PerspectiveWarpFilter.class) && has(video, ColorMatrixEffect.class));
    assertTrue(has(video, ScriptFilter.class), "the script plugin app/plugins/invert.json");
    assertFalse(has(video, AudioGainFilter.class));

    List<Object> audio = menu(layer(97));
    assertTrue(has(audio, AudioGainFilter.class) && has(audio, TempoPitchFilter.class));
    assertFalse(has(audio, BlurFilter.class) || has(audio, ScriptFilter.class));

    List<Object> subtitle = menu(layer(116));
    assertTrue(has(subtitle, FontChooserField.class) && has(subtitle, PositionSettings.class));
    assertFalse(has(subtitle, BlurFilter.class) || has(subtitle, AudioGainFilter.class));

    // the preset app/plugins/strong-blur.json gives a blur with its own radius
    assertTrue(video.stream().anyMatch(t -> t instanceof BlurFilter && ((BlurFilter) t).radius == 20));

    // an effect that may not repeat is not offered again once the layer has it (nor its presets)
    Layer withBlur = layer(118);
    // A blur already on the layer must hide BlurFilter and its presets while other effects stay
    // offered.
    withBlur.children.add(new BlurFilter());
    List<Object> again = menu(withBlur);
    assertFalse(has(again, BlurFilter.class));
    assertTrue(has(again, ColorMatrixEffect.class));
  }

  @Test
  void typedValuesAreAppliedAndDescribed() {
    BlurFilter blur = new BlurFilter();
    Layer layer = layer(118);
    FocusContainer panel = new FocusContainer();
    GridLayout grid = new GridLayout();
    panel.layout = grid;
    blur.addProperties(table, panel, grid, layer, null);

    // rows in field order: radius, passes, type (a choice), region x, y, width, height
    ((TextField) grid.getItem(1, 0)).setTextAndRefresh("9", true, true);
    ((ValueAttribute) grid.getItem(1, 2)).selectIndex(1, false, false);
    // Called this way, a field that does not parse throws, as checked below.
    blur.applyValues(panel, layer, null, false);
    assertEquals(9, blur.radius);
    // Index 1 of the choice in row 2 is GLOW.
    assertEquals(BlurTypeConstants.GLOW, blur.blurType);
    String text = blur.describe(layer, table, new CharBuffer());
    assertTrue(text.startsWith("Blur\n"), text);
    // describe gives the effect's name, then one "Label: value" line per field.
    assertTrue(text.contains("\nRadius: 9\n") && text.contains("\nMode: Glow\n"), text);

    // a value that does not parse is refused, except in the live preview, which keeps the old value
    ((TextField) grid.getItem(1, 0)).setTextAndRefresh("nine", true, true);
    assertThrows(NumberFormatException.class, () -> blur.applyValues(panel, layer, null, false));
    // radius stays 9 although the field now holds "nine".
    Effect.applyValues(blur, panel, layer, null);
    assertEquals(9, blur.radius);
  }

  @Test
  void writtenEffectsReadBackEqual() {
    BlurFilter blur = new BlurFilter();
    blur.radius = 9;
    blur.blurType = BlurTypeConstants.HIGHLIGHTS;
    // 2000 lies inside 1500..4000, while 1000 and 4001 lie outside, so both ends must survive the
    // round trip.
    blur.startFrame = 1500L;
    blur.endFrame = 4000L;
    ConvolveEffect convolve = new ConvolveEffect();
    convolve.kernelText = "0,1,0,1,-4,1,0,1,0";
    convolve.kernel = new float[][] { { 0, 1, 0 }, { 1, -4, 1 }, { 0, 1, 0 } };
    convolve.scaleR = 0.5f;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ValueWriter out = new ValueWriter(bytes);
    Effect.writeEffect(blur, out);
    Effect.writeEffect(convolve, out);
    // Flushed, not closed; the bytes are read straight from the array.
    out.flush();

    ValueReader in = new ValueReader(new ByteArrayInputStream(bytes.toByteArray()));
    // Effects must be read back in the order they were written.
    Effect blur2 = Effect.readEffect(in, null, null);
    Effect convolve2 = Effect.readEffect(in, null, null);
    assertEquals(BlurFilter.class, blur2.getClass());
    assertEquals(blur.describe(null, table, new CharBuffer()), blur2.describe(null, table, new CharBuffer()));
    assertEquals(1500L, blur2.startFrame);
    assertEquals(4000L, blur2.endFrame);
    assertTrue(blur2.isActiveAt(2000L) && !blur2.isActiveAt(4001L) && !blur2.isActiveAt(1000L));
    ConvolveEffect c = (ConvolveEffect) convolve2;
    assertEquals("0,1,0,1,-4,1,0,1,0", c.kernelText);
    assertArrayEquals(convolve.kernel[1], c.kernel[1]);
    assertEquals(0.5f, c.scaleR);

    // a copy has its own kernel
    ConvolveEffect copy = (ConvolveEffect) Effect.copy(c);
    // Changing the copy's kernel must leave c's -4 at [1][1].
    copy.kernel[1][1] = 7;
    assertEquals(-4f, c.kernel[1][1]);
  }

  /** An empty property panel of the effect for the layer. */
  static GridLayout panel(Effect effect, FocusContainer panel, Layer layer) {
    GridLayout grid = new GridLayout();
    panel.layout = grid;
    effect.addProperties(table, panel, grid, layer, null);
    return grid;
  }

  @Test
  void textFieldsKeepTheirCommas() {
    ColorMatrixEffect matrix = new ColorMatrixEffect();
    FocusContainer panel = new FocusContainer();
    panel(matrix, panel, layer(118));
    // Applying the untouched panel must keep "0,1,0,0,0" whole; the 1 in its second place becomes
    // m11.
    matrix.applyValues(panel, layer(118), null, false);
    assertEquals("0,1,0,0,0", matrix.row1Text);
    assertEquals(1.0, matrix.m11);
  }

  @Test
  void motionPathPanelOpensWithoutAFileAndTakesAPointsFile(@TempDir File dir) throws Exception {
    PathPointEffect path = new PathPointEffect();
    FocusContainer panel = new FocusContainer();
    GridLayout grid = panel(path, panel, layer(118));
    File points = new File(dir, "points.txt");
    // Two points, one per space-separated "x,y" pair.
    Files.writeString(points.toPath(), "10,20 30,40");
    // the file browser lists the kinds of its comma list
    Field filter = FileChooserField.class.getDeclaredField("filter");
    filter.setAccessible(true);
    // The browser's filter must accept a .txt name.
    assertTrue(((FilenameFilter) filter.get(grid.getItem(1, 1))).accept(dir, "points.txt"));
    ((FileChooserField) grid.getItem(1, 1)).chooseFile(points);
    ((ValueAttribute) grid.getItem(1, 0)).selectIndex(1, false, false); // points from a text file
    path.applyValues(panel, layer(118), null, false);
    assertEquals(2, path.points.size());
  }

  @Test
  void positionPanelOpensOnAClipAndAppliesItsFields(@TempDir File dir) throws Exception {
    // 12 pixels at width 4 make a 4x3 image.
    Layer image = new FileLayer(EffectRenderTest.png(dir, BufferedImage.TYPE_INT_RGB, 4, new int[12]), 4);
    PlaceEffect place = new PlaceEffect();
    FocusContainer panel = new FocusContainer();
    GridLayout grid = panel(place, panel, image);
    // rows: width, height, keep ratio, x, y, align buttons
    ((TextField) grid.getItem(1, 3)).setTextAndRefresh("30", true, true);
    place.applyValues(panel, image, null, false);
    assertEquals(30, place.offsetX);
    // Only x was set, so the width stays the image's 4.
    assertEquals(4, place.width);
  }
}
