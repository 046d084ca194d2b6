package lib;

/**
 * Picture operations of the effects: runs the row workers over a region of a picture and writes the pixels back.
 * The picture helpers of {@link MathUtils} (crop, transform, renderRegion...) are reached through it too.
 */
public class ImageOps2 extends MathUtils {

    ImageOps2() {
    }

    /**
     * Applies a 4x5 colour matrix to the region: each row is (r, g, b, a, offset) of the alpha, red, green and
     * blue output channel.
     */
    public static PictureLoader applyMatrix(PictureLoader p, int x, int y, int w, int h,
            double a0, double a1, double a2, double a3, double a4,
            double r0, double r1, double r2, double r3, double r4,
            double g0, double g1, double g2, double g3, double g4,
            double b0, double b1, double b2, double b3, double b4) {
        final int[] pixels = p.copyPixels(null, true);
        final int stride = p.getRemaining();
        Concurrency.runParallel(y, y + h, new ColorMatrixTask(x, w, stride, stride, pixels,
                a0, a1, a2, a3, a4, r0, r1, r2, r3, r4, g0, g1, g2, g3, g4, b0, b1, b2, b3, b4, pixels));
        if (!p.hasAlpha()) {
            p.fromPixels(pixels);
        }
        return p;
    }

    /**
     * Convolves the region with the kernel; each channel is then multiplied by its scale and its offset added.
     */
    public static PictureLoader transformSamples(float[][] kernel, float scaleR, float scaleG, float scaleB,
            float offsetR, float offsetG, float offsetB, PictureLoader p, int x, int y, int w, int h) {
        final int[] pixels = p.copyPixels(null, true);
        final int[] output = ImageEffects.applyKernel(kernel, scaleR, scaleG, scaleB, offsetR, offsetG, offsetB,
                pixels, p.getRemaining(), x, y, w, h, pixels.clone());
        return p.fromPixels(output);
    }

    /**
     * Colorizes the region: pixels inside the colour box spanned by the two colours keep shadowPercent of their
     * colour, the others highlightPercent, the rest goes to grey.
     */
    public static PictureLoader blendPixels(PictureLoader p, int x, int y, int w, int h, int first, int second,
            int shadowPercent, int highlightPercent) {
        final int[] pixels = p.copyPixels(null, true);
        final int stride = p.getRemaining();
        int r1 = first >>> 16 & 255, g1 = first >>> 8 & 255, b1 = first & 255;
        int r2 = second >>> 16 & 255, g2 = second >>> 8 & 255, b2 = second & 255;
        Concurrency.runParallel(y, y + h, new ShadowHighlightTask(x, w, stride, stride, pixels,
                Math.min(r1, r2), Math.min(g1, g2), Math.min(b1, b2), Math.max(r1, r2), Math.max(g1, g2),
                Math.max(b1, b2), shadowPercent, pixels, highlightPercent));
        if (!p.hasAlpha()) {
            p.fromPixels(pixels);
        }
        return p;
    }
}
