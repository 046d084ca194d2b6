package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A decoded frame turned into a picture, as thumbnails and frame export do. */
class MediaPictureTest {
  @BeforeAll
  static void pictures() {
    PictureLoader.register(new AwtImageFactory());
  }

  /**
   * Each colour byte may differ by up to 12, because decoded and converted colours drift slightly.
   * The alpha byte must be fully opaque.
   */
  static void assertColor(int expected, int actual) {
    for (int shift = 0; shift <= 16; shift += 8)
      assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 12,
          Integer.toHexString(expected) + " != " + Integer.toHexString(actual));
    // The unsigned shift makes an opaque pixel give 0xff rather than -1.
    assertEquals(0xff, actual >>> 24);
  }

  @Test
  void fillsATextureWithTheFirstFrame() {
    // first frame of the clip (testsrc colour bars), as ffmpeg decodes it
    FramePlayer player = new FramePlayer(MediaDecodeTest.CLIP, true, null, false, null);
    player.prepare();
    try {
      PictureLoader picture = player.fillTexture(null, true);
      assertNotNull(picture);
      assertEquals(64, picture.getWidth());
      assertEquals(48, picture.getHeight());
      assertColor(0xff00fc, picture.getPixel(20, 10));
      assertColor(0x01fe03, picture.getPixel(40, 20));
      assertColor(0xe1ec00, picture.getPixel(10, 40));
      // the next call reuses the picture for the next frame
      assertTrue(player.fillTexture(picture, true) == picture);
    } finally {
      // Stopping in finally releases the player even when an assertion above fails.
      player.stop(false);
    }
  }
}
