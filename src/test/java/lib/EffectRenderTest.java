package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Each effect renders a small known picture into the expected pixels. */
class EffectRenderTest {
  /**
   * Four distinct opaque colours with the same channel spacing, so a moved or changed pixel shows
   * in the result.
   */
  static final int A = 0xFF102030, B = 0xFF405060, C = 0xFF708090, D = 0xFFA0B0C0;

  @BeforeAll
  static void pictures() {
    PictureLoader.register(new AwtImageFactory());
  }

  static PictureLoader picture(int w, int h, int... pixels) {
    PictureLoader p = PictureLoader.create(w, h, 2, true);
    return p.fromPixels(pixels);
  }

  static int[] pixels(PictureLoader p) {
    return p.readRegion(null, 0, p.getRemaining(), 0, 0, p.getRemaining(), p.getFlags());
  }

  /**
   * Lets each case set its fields inline inside Stream.of.
   */
  static <T extends Effect> T with(T effect, Consumer<T> setup) {
    setup.accept(effect);
    return effect;
  }

  /** effect, input (2x2: A B / C D unless given), region (null = whole picture), expected pixels */
  static Stream<Arguments> effects() {
    return Stream.of(
      Arguments.of("colour matrix: red and blue swapped", with(new ColorMatrixEffect(), m -> {
          // m02 and m20 swap red and blue: A 0xFF102030 becomes 0xFF302010.
          m.m02 = 1; m.m11 = 1; m.m20 = 1; m.m33 = 1;
        }), null, new int[] { 0xFF302010, 0xFF605040, 0xFF908070, 0xFFC0B0A0 }),
      Arguments.of("colorize: inside the box kept, outside to grey", with(new ColorizeEffect(), c -> {
          // Outside pixels turn to the grey of their largest channel: C 0x708090 becomes 0x909090,
          // D becomes 0xC0C0C0; the top row stays.
          c.firstColor = 0xFF000000; c.secondColor = 0xFF606070; c.size = 100; c.spacing = 0;
        }), null, new int[] { A, B, 0xFF909090, 0xFFC0C0C0 }),
      Arguments.of("convolution: kernel takes the left neighbour", with(new ConvolveEffect(), c -> {
          c.kernel = new float[][] { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 0, 0 } };
          // At the left edge the pixel itself stands in for the missing neighbour, so both columns
          // show A and C.
          c.scaleR = c.scaleG = c.scaleB = 1;
        }), null, new int[] { A, A, C, C }),
      Arguments.of("convolution: offset added to each channel", with(new ConvolveEffect(), c -> {
          c.kernel = new float[][] { { 1 } };
          c.scaleR = c.scaleG = c.scaleB = 1;
          // 1, 2 and 3 are added to red, green and blue: A 0x102030 becomes 0x112233.
          c.offsetR = 1; c.offsetG = 2; c.offsetB = 3;
        }), null, new int[] { 0xFF112233, 0xFF415263, 0xFF718293, 0xFFA1B2C3 }),
      Arguments.of("posterize: two grey levels", with(new PosterizeEffect(), q -> {
          // With two levels each pixel goes to black or white; only D, the brightest, reaches
          // white.
          q.levels = 2; q.algorithm = 2;
        }), null, new int[] { 0xFF000000, 0xFF000000, 0xFF000000, 0xFFFFFFFF }),
      Arguments.of("image mask: inner rectangle cut out", with(new MaskEffect(), m -> {
          // The rectangle starts at x 1 and is 1 wide and 2 high, the right column; MODE_INNER
          // clears B and D inside it.
          m.extraOptions = new Dimension2(1, 2); m.offsetX = 1; m.offsetY = 0; m.blendMode = ModeConstants.MODE_INNER;
        }), null, new int[] { A, 0, C, 0 }),
      Arguments.of("image mask: outside of the rectangle cut away", with(new MaskEffect(), m -> {
          // MODE_OUTER keeps only that right column.
          m.extraOptions = new Dimension2(1, 2); m.offsetX = 1; m.offsetY = 0; m.blendMode = ModeConstants.MODE_OUTER;
        }), null, new int[] { 0, B, 0, D }),
      Arguments.of("opacity: alpha set to the amount", with(new AlphaBlendEffect(), o -> o.blendValue = 0x80),
        null, new int[] { 0x80102030, 0x80405060, 0x80708090, 0x80A0B0C0 }),
      Arguments.of("crop: the region moves to the corner", with(new OverlayMaskFilter(), o -> {
          // The region from (1,1) moves to (0,0), so D lands in the first pixel and the rest is
          // cleared.
          o.offsetX = 1; o.offsetY = 1; o.widthMode = 1; o.heightMode = 1;
        }), null, new int[] { D, 0, 0, 0 }),
      Arguments.of("perspective: corners swapped left to right mirror the region", with(new PerspectiveWarpFilter(), w -> {
          // Left and right corners swapped mirror each row: A B becomes B A.
          w.x1 = 2; w.y1 = 0; w.x3 = 0; w.y3 = 0; w.x4 = 0; w.y4 = 2; w.x2 = 2; w.y2 = 2;
        }), new int[] { 0, 0, 2, 2, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0 }, new int[] { B, A, D, C }),
      Arguments.of("colour adjust: full brightness lifts the brightest channel to white", with(new ColorAdjustFilter(), c -> {
          // Each pixel is lifted so its largest channel reaches 0xFF: for A, blue 0x30 + 0xCF =
          // 0xFF and red 0x10 + 0xCF = 0xDF. All four share the same channel spacing, so all end
          // at 0xDFEFFF.
          c.brightness = 100;
        }), null, new int[] { 0xFFDFEFFF, 0xFFDFEFFF, 0xFFDFEFFF, 0xFFDFEFFF }));
  }

  @ParameterizedTest(name = "{0}")
  @MethodSource("effects")
  void rendersKnownPixels(String name, Effect effect, int[] region, int[] expected) {
    PictureLoader in = picture(2, 2, A, B, C, D);
    PictureLoader out = effect.render(0L, in, 0, 0, region);
    assertArrayEquals(expected, pixels(out), name);
  }

  @Test
  void hueRemapMovesTheFirstRangeOntoTheSecond() {
    ColorRowMapFilter remap = new ColorRowMapFilter();
    // Red (hue 0) lies in 0..60 and moves to 120, pure green; blue (hue 240) lies outside both
    // ranges and is kept.
    remap.firstStart = 0;
    remap.firstEnd = 60;
    remap.secondStart = 120;
    remap.secondEnd = 180;
    // the scene renders a copy, which has the values but not the sliders of the panel
    PictureLoader out = Effect.copy(remap).render(0L, picture(2, 1, 0xFFFF0000, 0xFF0000FF), 0, 0, null);
    assertArrayEquals(new int[] { 0xFF00FF00, 0xFF0000FF }, pixels(out));
  }

  @Test
  void morphologyGrowsTheColourRange() {
    int[] px = new int[25];
    java.util.Arrays.fill(px, 0xFF000000);
    // The one red pixel lies between primary and secondary on every channel: red 0xF0..0xFF, green
    // and blue 0..0x10.
    px[12] = 0xFFFF0000;
    MorphologyEffect m = new MorphologyEffect();
    m.primaryColor = 0xFFF00000;
    m.secondaryColor = 0xFFFF1010;
    m.offset = 0xFF00FF00;
    // Radius 1 grows the match to the 3x3 square around it, painted in the offset colour
    // 0xFF00FF00.
    m.radius = 1;
    m.style = 0;
    m.lineWidth = 0;
    int[] out = pixels(m.render(0L, picture(5, 5, px), 0, 0, null));
    for (int y = 0; y < 5; y++) {
      for (int x = 0; x < 5; x++) {
        boolean inside = x >= 1 && x <= 3 && y >= 1 && y <= 3;
        assertEquals(inside ? 0xFF00FF00 : 0xFF000000, out[y * 5 + x], x + "," + y);
      }
    }
  }

  @Test
  void motionPathMovesTheLayerToThePointOfTheTime() {
    PathPointEffect path = new PathPointEffect();
    path.points.add(new Point2(5, 7));
    path.points.add(new Point2(9, 3));
    path.ratio = 100;
    path.orientation = BlendMode.multiply;
    path.shape = FlipMode.horizontal;
    int[] params = new int[14];
    params[6] = 10;
    params[7] = 10;
    // At time 150 the layer stands on the second point (9,3); entries 6 and 7, preset to 10, come
    // out 10 beyond it as 19 and 13.
    path.render(150L, picture(2, 2, A, B, C, D), 0, 0, params);
    assertArrayEquals(new int[] { 9, 3, 19, 13 }, java.util.Arrays.copyOfRange(params, 4, 8));
  }


  @Test
  void blurSpreadsAPointAndKeepsItsLight() {
    int[] px = new int[25];
    java.util.Arrays.fill(px, 0xFF000000);
    px[12] = 0xFFFFFFFF;
    BlurFilter blur = new BlurFilter();
    blur.radius = 1;
    int[] out = pixels(blur.render(0L, picture(5, 5, px), 0, 0, null));
    int sum = 0;
    for (int p : out) sum += p >>> 16 & 255;
    int centre = out[12] >>> 16 & 255, right = out[13] >>> 16 & 255, below = out[17] >>> 16 & 255;
    assertTrue(centre > right && right > 0 && below > 0 && centre < 255, centre + " " + right + " " + below);
    // The red channel summed over all 25 pixels must stay near the single point's 255: the blur
    // spreads light without adding or losing much.
    assertTrue(Math.abs(sum - 255) < 30, "sum " + sum);
    // the same effect on a larger picture blurs all of it, not only the first picture's part
    px = new int[49];
    java.util.Arrays.fill(px, 0xFF000000);
    px[40] = 0xFFFFFFFF;
    out = pixels(blur.render(0L, picture(7, 7, px), 0, 0, null));
    assertTrue((out[41] >>> 16 & 255) > 0, "right of the point " + (out[41] >>> 16 & 255));
  }

  @Test
  void scriptPluginInvertsTheRegion() throws Exception {
    Effect.loadAll();
    Effect script = null;
    PopupMenu menu = new PopupMenu();
    Effect.addMenuItems(new StringTable(new File("text/en_US.txt")), menu, null, EffectFrameworkTest.layer(118));
    for (int i = 0; i < menu.childCount(); i++) {
      Object tag = ((Button) menu.getChild(i)).tag;
      if (tag instanceof ScriptFilter) script = (Effect) tag;
    }
    // This region array covers only the right column: A and C stay, B 0x405060 inverts to 0xBFAF9F
    // and D to 0x5F4F3F.
    PictureLoader out = script.render(0L, picture(2, 2, A, B, C, D), 0, 0,
        new int[] { 1, 0, 2, 2, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0 });
    assertArrayEquals(new int[] { A, 0xFFBFAF9F, C, 0xFF5F4F3F }, pixels(out));
  }

  @Test
  void motionDetectionKeepsWhatMovedSinceThePreviousFrame() {
    MotionFilterEffect motion = new MotionFilterEffect();
    // the first frame has nothing to compare with: cleared
    assertArrayEquals(new int[4], pixels(motion.render(0L, picture(2, 2, A, B, C, D), 0, 0, null)));
    // B changed, C moved by less than the strength (5% = 12 levels): only B is left
    assertArrayEquals(new int[] { 0, 0xFFFFFFFF, 0, 0 },
        pixels(motion.render(40L, picture(2, 2, A, 0xFFFFFFFF, 0xFF7A8A9A, D), 0, 0, null)));
    // three of four changed, more than the 50% limit: cleared
    assertArrayEquals(new int[4],
        pixels(motion.render(80L, picture(2, 2, B, 0xFFFFFFFF, A, A), 0, 0, null)));
  }

  /** A mask effect with the image file applied from its property panel. */
  static MaskEffect fileMask(File file) {
    MaskEffect mask = new MaskEffect();
    mask.file = file;
    FocusContainer panel = new FocusContainer();
    GridLayout grid = new GridLayout();
    panel.layout = grid;
    StringTable table = new StringTable(new File("text/en_US.txt"));
    mask.addProperties(table, panel, grid, EffectFrameworkTest.layer(118), null);
    mask.applyValues(panel, EffectFrameworkTest.layer(118), null, false);
    return mask;
  }

  static File png(File dir, int type, int w, int... pixels) throws Exception {
    // The height is pixels.length / w, so the pixel count must be a multiple of w.
    BufferedImage image = new BufferedImage(w, pixels.length / w, type);
    image.setRGB(0, 0, w, pixels.length / w, pixels, 0, w);
    // The name holds the image type, so the two calls in one test write two files.
    File file = new File(dir, "mask" + type + ".png");
    ImageIO.write(image, "png", file);
    return file;
  }

  @Test
  void imageFileMasksTheFrame(@TempDir File dir) throws Exception {
    // transparent corners: the file's alpha is the mask, the frame keeps only the half transparent pixel
    MaskEffect alpha = fileMask(png(dir, BufferedImage.TYPE_INT_ARGB, 2, 0, 0x80FFFFFF, 0, 0));
    // Only B sits under the file's one non-transparent pixel, and it takes that pixel's alpha
    // 0x80.
    assertArrayEquals(new int[] { 0, 0x80405060, 0, 0 }, pixels(alpha.render(0L, picture(2, 2, A, B, C, D), 0, 0, null)));
    alpha.blendMode = ModeConstants.MODE_INNER;
    // MODE_INNER inverts the file's alpha: B gets 0xFF - 0x80 = 0x7F and the others stay opaque.
    assertArrayEquals(new int[] { A, 0x7F405060, C, D }, pixels(alpha.render(0L, picture(2, 2, A, B, C, D), 0, 0, null)));

    // opaque file: the corner colour (green) is cut away, the others keep their distance from it as alpha
    int g = 0xFF00FF00, m = 0xFFFF00FF;
    MaskEffect key = fileMask(png(dir, BufferedImage.TYPE_INT_RGB, 3, g, m, g, 0xFF00C000, m, m, g, m, g));
    assertArrayEquals(new int[] { 0, B, 0x3F708090, D }, pixels(key.render(0L, picture(2, 2, A, B, C, D), 0, 0, null)));
  }
}
