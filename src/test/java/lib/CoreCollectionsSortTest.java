package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Sorting and array comparison that lists, menus and file readers rest on. */
class CoreCollectionsSortTest {

  /** The quicksort, run on helper threads for large arrays, orders like Arrays.sort, also with many equal keys. */
  @Test
  void parallelQuickSort() {
    // A fixed seed makes any failure repeat.
    Random r = new Random(7);
    // With bound 1000000 the keys are mostly distinct. With bound 50, the 50000 keys share 50
    // values, about 1000 each.
    for (int bound : new int[] { 1000000, 50 }) {
      Integer[] a = new Integer[50000];
      for (int i = 0; i < a.length; i++) a[i] = Integer.valueOf(r.nextInt(bound));
      Integer[] expected = a.clone();
      Arrays.sort(expected);
      // With a null comparer the result must match Arrays.sort's natural order.
      QuickSorter.sort(a, a.length, (PairComparer) null);
      assertArrayEquals(expected, a);
    }
  }

  /** PNG reading goes past chunks whose type differs from IEND in its first letter (PLTE), and names are found in arrays. */
  @Test
  void pngChunksAndNameLookup() throws Exception {
    // An indexed image makes ImageIO write a PLTE chunk.
    BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_INDEXED);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    PngReader reader = new PngReader(new ByteArrayInputStream(png.toByteArray()));
    assertEquals(4, reader.getWidth());
    // The reader ends on IEND, so it went past PLTE instead of stopping there.
    assertEquals("IEND", new String(((PngChunk) reader.chunks.current()).getType(), StandardCharsets.US_ASCII));

    char[][] names = { "Name".toCharArray(), "Fontname".toCharArray(), "Text".toCharArray() };
    // An exact match gives the index; a name not present gives −1.
    assertEquals(2, ArrayUtils2.indexOfArray(names, names.length, "Text".toCharArray()));
    assertEquals(-1, ArrayUtils2.indexOfArray(names, names.length, "Bold".toCharArray()));
  }
}
