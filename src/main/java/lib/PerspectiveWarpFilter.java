/*
 * Warps a sub-area of the picture with a JAI perspective warp. The area at border, reps, sized
 * bounds[8] by bounds[9], is copied into a new buffer, and the buffer's corners are mapped onto
 * the four configured points. The JAI output becomes a new picture. With null bounds the input is
 * returned unchanged. Failures in the warp step are rewrapped as IOException with the same message
 * and thrown without being declared.
 */
package lib;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;

import javax.media.jai.JAI;
import javax.media.jai.PerspectiveTransform;
import javax.media.jai.WarpPerspective;

public class PerspectiveWarpFilter extends QuadWarpSettings {

  @Override
  public final PictureLoader render(long time, PictureLoader img, int border, int reps,
      int[] bounds) {
    try {
      if (bounds == null) {
        return img;
      }

      PictureLoader buffer;
      (buffer = PictureLoader.create(bounds[8], bounds[9], 256, false))
          .getCanvas().drawPictureRegion(
              img, border, reps, border + bounds[8], reps + bounds[9], 0, 0, bounds[8], bounds[9]).flush2();

      try {
        int width = buffer.getRemaining();
        int height = buffer.getFlags();
        int x1 = this.x1;
        int y1 = this.y1;
        int x2 = this.x2;
        int y2 = this.y2;
        int x3 = this.x3;
        int y3 = this.y3;
        int x4 = this.x4;
        int y4 = this.y4;
        BufferedImage src = (BufferedImage) buffer.getAs(BufferedImage.class);
        // The source corners run clockwise from top left. Top right goes to (x3, y3), bottom right
        // to (x4, y4) and bottom left to (x2, y2).
        PerspectiveTransform quadToQuad = PerspectiveTransform.getQuadToQuad(
            0.0f,     0.0f,
            width,  0.0f,
            width,  height,
            0.0f,     height,
            x1,  y1,
            x3,  y3,
            x4,  y4,
            x2, y2);

        ParameterBlock pb;
        (pb = new ParameterBlock()).addSource(src);
        // A JAI Warp maps destination positions back to source positions, so the inverse of the
        // quad-to-quad transform is passed.
        pb.add(new WarpPerspective(quadToQuad.createInverse()));
        RenderingHints hints;
        (hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON)).put(RenderingHints.KEY_STROKE_CONTROL,
      RenderingHints.VALUE_STROKE_NORMALIZE);
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        // The picture returned is the warp output, sized by JAI, not img.
        return (PictureLoader) PictureLoader.createFrom(JAI.create("warp", pb, hints)
            .createInstance().getAsBufferedImage());
      } catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
