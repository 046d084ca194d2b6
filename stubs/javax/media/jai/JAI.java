/*
 * Stands in for javax.media.jai.JAI of Java Advanced Imaging (JAI), which no Maven registry serves: only the
 * "warp" operation, sampled bilinearly, with the source's size; pixels that map outside the source are transparent.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;

public final class JAI {

    private JAI() {
    }

    /** The result of an operation; {@link #createInstance()} gives the image (JAI's RenderedOp/PlanarImage). */
    public static final class RenderedOp {
        private final BufferedImage image;

        RenderedOp(BufferedImage image) {
            this.image = image;
        }

        public RenderedOp createInstance() {
            return this;
        }

        public BufferedImage getAsBufferedImage() {
            return image;
        }
    }

    /**
     * Runs an operation. Only "warp" is known: source 0 is the image, parameter 0 the {@link WarpPerspective}.
     */
    public static RenderedOp create(String operation, ParameterBlock block, RenderingHints hints) {
        if (!"warp".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException(operation);
        }
        BufferedImage src = (BufferedImage) block.getSource(0);
        WarpPerspective warp = (WarpPerspective) block.getObjectParameter(0);
        int w = src.getWidth(), h = src.getHeight();
        int[] in = src.getRGB(0, 0, w, h, null, 0, w);
        int[] out = new int[w * h];
        double[] p = new double[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                warp.mapDestPoint(x + 0.5, y + 0.5, p);
                out[y * w + x] = sample(in, w, h, p[0] - 0.5, p[1] - 0.5);
            }
        }
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        dst.setRGB(0, 0, w, h, out, 0, w);
        return new RenderedOp(dst);
    }

    /** Bilinear sample at (x, y); 0 (transparent) outside the image. */
    private static int sample(int[] px, int w, int h, double x, double y) {
        if (Double.isNaN(x) || Double.isNaN(y) || x < -0.5 || y < -0.5 || x > w - 0.5 || y > h - 0.5) {
            return 0;
        }
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        int c00 = px[y0 * w + x0], c10 = px[y0 * w + x1], c01 = px[y1 * w + x0], c11 = px[y1 * w + x1];
        int r = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double top = ((c00 >>> shift) & 255) * (1 - fx) + ((c10 >>> shift) & 255) * fx;
            double bottom = ((c01 >>> shift) & 255) * (1 - fx) + ((c11 >>> shift) & 255) * fx;
            r |= ((int) Math.round(top * (1 - fy) + bottom * fy) & 255) << shift;
        }
        return r;
    }
}
