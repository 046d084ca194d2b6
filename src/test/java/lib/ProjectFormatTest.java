package lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The zlib stream of .v2mx project files and the PNG header reader used for image clips. */
class ProjectFormatTest {

  /** What ProjectFile.save writes (DeflateSink) is read back by ProjectFile.openProject (ZlibInputStream). */
  @Test
  void projectStreamReadsBackThroughZlibInput() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ValueWriter out = new ValueWriter(new DeflateSink(bytes, -1, (byte) 0));
    // The random bytes barely compress, so much of the stream is near its raw size. The repeated
    // path text written afterwards compresses well, so both kinds of data cross the stream.
    byte[] noise = new byte[100000];
    new Random(7).nextBytes(noise);
    // Mixed value types are read back in the same order below. Any misalignment would show in a
    // later value.
    out.writeString(".v2mx").writeInt(1).writeLong(1234567L).writeDouble(29.97);
    out.write(noise, 0, noise.length);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 5000; i++) text.append("/media/clip").append(i % 37).append(".mkv;");
    out.writeString(text.toString());
    // The sink must be closed before its bytes are read, or the reader would meet an unfinished
    // stream.
    out.delegate.close();

    ValueReader in = new ValueReader(new ZlibInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(".v2mx", in.readString(-1));
    assertEquals(1, in.readInt());
    assertEquals(1234567L, in.readLong());
    assertEquals(29.97, in.readDouble());
    byte[] back = new byte[noise.length];
    in.readFully(back, 0, back.length);
    assertArrayEquals(noise, back);
    assertEquals(text.toString(), in.readString(-1));
  }

  /** Stored, fixed and dynamic blocks all decode; a damaged Adler-32 trailer is refused. */
  @Test
  void zlibInputDecodesEveryBlockTypeAndChecksTheTrailer() throws Exception {
    byte[] data = new byte[70000];
    // Bytes where (i * 7) % 251 < 40 are raw values; the rest follow a 5-letter cycle. This gives
    // both literals and repeats. At 70000 bytes, level 0 needs more than one stored block, since
    // one holds at most 65535.
    for (int i = 0; i < data.length; i++) data[i] = (byte) ((i * 7) % 251 < 40 ? i : 'a' + i % 5);
    for (int level : new int[] { Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION }) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Deflater deflater = new Deflater(level);
      // Huffman-only coding emits literals without back references, giving a different block
      // content from the other two levels.
      if (level == Deflater.BEST_SPEED) deflater.setStrategy(Deflater.HUFFMAN_ONLY);
      try (DeflaterOutputStream z = new DeflaterOutputStream(bytes, deflater)) {
        z.write(data);
      }
      ZlibInputStream in = new ZlibInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      byte[] back = new byte[data.length];
      in.readFully(back, 0, back.length);
      assertArrayEquals(data, back, "level " + level);
      // The stream must report its end once all the data and the trailer have been read.
      assertEquals(-1, in.read());

      byte[] damaged = bytes.toByteArray();
      // The last byte of a zlib stream is the low byte of the big-endian Adler-32 trailer.
      // Flipping one bit there must make reading fail.
      damaged[damaged.length - 1] ^= 1;
      ZlibInputStream bad = new ZlibInputStream(new ByteArrayInputStream(damaged));
      assertThrows(Exception.class, () -> {
        // Reading runs to the end, because the trailer is only checked once it is reached.
        while (bad.read() >= 0) { }
      });
    }
  }

  private static byte[] png(int w, int h) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", bytes);
    return bytes.toByteArray();
  }

  /** FileLayer.loadImage takes an image clip's size from the PNG header; chunk CRCs are checked. */
  @Test
  void pngReaderTakesTheSizeFromTheHeaderAndChecksCrc() throws Exception {
    // Width and height differ, so a swapped pair would be caught.
    byte[] file = png(321, 123);
    PngReader header = new PngReader(new ByteArrayInputStream(file), true);
    assertEquals(321, header.getWidth());
    assertEquals(123, header.getHeight());

    PngReader full = new PngReader(new ByteArrayInputStream(file));
    // A complete PNG ends with its IEND chunk.
    assertEquals("IEND", full.chunks.get(full.chunks.size() - 1).toString());
    // a chunk added to a complete image goes in front of IEND
    full.addChunk(new PngChunk("tEXt".getBytes()).setData(new byte[] { 'a', 0, 'b' }));
    assertEquals("tEXt", full.chunks.get(full.chunks.size() - 2).toString());
    assertEquals("IEND", full.chunks.get(full.chunks.size() - 1).toString());
    PngChunk text = (PngChunk) full.chunks.get(full.chunks.size() - 2);
    text.computeCrc();
    assertTrue(text.isCrcValid());

    byte[] damaged = file.clone();
    // The signature takes 8 bytes, and IHDR adds length 4, type 4 and data 13: 8 + 4 + 4 + 13 =
    // 29, the first byte of the IHDR CRC.
    damaged[29] ^= 0x40; // inside the IHDR CRC
    // The damaged CRC is refused even when only the header is read.
    assertThrows(UnsupportedOperationException.class, () -> new PngReader(new ByteArrayInputStream(damaged), true));
  }

  /** The lossless frame file ("v2pLFN"): frames written by Encoder come back from PngFile by their time. */
  @Test
  void frameFileKeepsEveryFrameAndFindsItByTime(@TempDir Path dir) throws Exception {
    int w = 7, h = 4;
    int[] a = new int[w * h], b = new int[w * h];
    Random r = new Random(3);
    for (int i = 0; i < a.length; i++) {
      // Alpha is forced opaque, and the comparison below masks it off with 0xFFFFFF. Only the
      // colour must come back.
      a[i] = 0xFF000000 | r.nextInt(0x1000000);
      b[i] = 0xFF000000 | r.nextInt(0x1000000);
    }
    File file = dir.resolve("frames.v2p").toFile();
    // At 25 frames per second one frame lasts 40 ms, the time given to the second frame.
    Encoder out = new Encoder(new FileOutputStream(file), w, h, 25f);
    out.encode(0L, a);
    out.encode(40L, b);
    out.close();

    PngFile in = new PngFile(file.getPath());
    assertEquals(2, in.getFrameCount());
    assertEquals(40L, in.getFrameOffset(1));
    // The second frame is read first, so seeking back to 0 checks that seeks also go backwards.
    int[] second = in.seekToOffset(40L).readCurrentFrame(null);
    int[] first = in.seekToOffset(0L).readCurrentFrame(null);
    in.close();
    for (int i = 0; i < a.length; i++) {
      assertEquals(a[i] & 0xFFFFFF, first[i] & 0xFFFFFF, "first frame, pixel " + i);
      assertEquals(b[i] & 0xFFFFFF, second[i] & 0xFFFFFF, "second frame, pixel " + i);
    }
  }
}
