/*
 * Pixel effects on a rectangle of a packed ARGB array addressed as row * stride + column.
 * applyTone, applyKernel and applyGlow each hand a per-row task to Concurrency.runParallel.
 * applyTone runs a saturation step into output, then brightness and highlights in place on output.
 * boxBlur runs on the calling thread and blurs in place in two passes, first across rows into
 * temporary channel planes, then down columns back into pixels.
 */
package lib;

public class ImageEffects extends DefaultDecoder {

    /**
     * Returns early only when nothing would change: zero brightness applied in place. With
     * separate arrays it still runs, so that output receives a copy.
     */
    private static void applyBrightness(int[] pixels, int stride, int x, int y, int width, int height, double brightness, int[] output) {
        if (brightness == 0 && pixels == output) {
            return;
        }

        Concurrency.runParallel(y, y + height, new BrightnessOp(stride, x, width, pixels, brightness, output));
    }

    /**
     * Same skip rule as applyBrightness; at zero highlights HighlightOp writes each pixel
     * unchanged.
     */
    private static void applyHighlights(int threshold, int[] pixels, int stride, int x, int y, int width, int height, double highlights, int[] output) {
        if (highlights == 0 && pixels == output) {
            return;
        }

        Concurrency.runParallel(y, y + height, new HighlightOp(stride, x, width, pixels, threshold, highlights, output));
    }

    public static void applyTone(int threshold, int[] pixels, int stride, int x, int y, int width, int height, double brightness, double highlights, double saturation, int[] output) {
        // This step also fills output from pixels, so it is skipped only when the data is in place
        // and saturation is zero.
        if (saturation != 0 || pixels != output) {
            Concurrency.runParallel(y, y + height, new HslAdjustTask(stride, x, width, pixels, saturation, output));
        }

        // The remaining steps work on the output, which the step above has filled.
        if (highlights > 0) {
            applyBrightness(output, stride, x, y, width, height, brightness, output);
            applyHighlights(threshold, output, stride, x, y, width, height, highlights, output);
            return;
        }

        applyHighlights(threshold, output, stride, x, y, width, height, highlights, output);
        applyBrightness(output, stride, x, y, width, height, brightness, output);
    }

    public static int[] applyKernel(float[][] kernel,
                             float rr, float rg, float rb,
                             float gr, float gg, float gb,
                             int[] pixels, int stride,
                             int startX, int startY, int width, int end,
                             int[] output) {

        // Input and output must be different arrays; the same array throws
        // UnsupportedOperationException.
        if(pixels == output) {
            throw new UnsupportedOperationException();
        }

        // The task receives the six channel weights in the order rr, gr, rg, gg, rb, gb, and
        // startY + end as the exclusive last row.
        Concurrency.runParallel(startY, startY + end, 1, null,
                new ChannelKernelTask(startX, width, stride,
                        pixels, kernel, startY + end, rr, gr, rg, gg, rb, gb), pixels, output, 0);
        return output;
    }

    public static void applyGlow(int[] pixels, int stride, boolean lightGlow, int startX, int startY, int width, int end, int alpha, int boost, int mode, RandomSource rand, int[] output) {
        // The task gets the last valid row and column as limits, and one RandomSource used for all
        // rows.
        Concurrency.runParallel(startY, startY + end,
                new ScatterBlurTask(mode, startX, startX + width, rand, alpha, boost, startY + end - 1, startX + width - 1, pixels, stride,
                        output, lightGlow));
    }

    /**
     * Blurs with triangular weights: a pixel at distance d from the centre weighs blurRadius + 1 -
     * d, and positions beyond the rectangle repeat its edge pixels. Each pixel keeps its alpha,
     * and a radius of zero or less does nothing.
     */
    public static void boxBlur(int[] pixels, int stride, int x, int y, int width, int end, int blurRadius) {
        if (blurRadius <= 0) {
            return;
        }

        int startIndex = y * stride + x;
        int w = width - 1;
        int h = end - 1;
        int len = width * end;
        int len2 = blurRadius + blurRadius + 1;
        int[] r = new int[len];
        int[] g = new int[len];
        int[] b = new int[len];
        int[] vmin = new int[MathUtils.max(width, end)];
        // divSum is the weight total (blurRadius + 1) squared; for radius 2 the weights 1,2,3,2,1
        // sum to 9. dv maps every weighted sum, which is at most 255 * divSum, to its average by
        // lookup.
        int divSum = len2 + 1 >> 1;
        divSum *= divSum;

        int[] dv = new int[divSum << 8];

        for (int i = divSum << 8; --i >= 0; ) {
            dv[i] = i / divSum;
        }

        int outIndex = 0;
        int index = 0;

        int[][] stack = new int[len2][3];

        int radiusP1 = blurRadius + 1;

        for (int i3 = 0; i3 < end; ++i3) {
            int r2 = 0;
            int g2 = 0;
            int b2 = 0;
            int rsum = 0;
            int gsum = 0;
            int bsum = 0;
            // rsum holds the window samples at or left of the centre and rotSum those right of it;
            // r2 is the weighted total that dv averages.
            int rotSum = 0;
            int gotSum = 0;
            int botSum = 0;

            int i;
            int[] ri;

            for (i = -blurRadius; i <= blurRadius; i++) {
                // Positions before column 0 read column 0, so the left edge repeats.
                int v = pixels[index + startIndex + MathUtils.min(w, MathUtils.max(i, 0))];

                ri = stack[i + blurRadius];

                ri[0] = v >>> 16 & 255;
                ri[1] = v >>> 8 & 255;
                ri[2] = v & 255;

                int rbs = radiusP1 - MathUtils.abs(i);

                r2 += ri[0] * rbs;
                g2 += ri[1] * rbs;
                b2 += ri[2] * rbs;

                if (i > 0) {
                    rotSum += ri[0];
                    gotSum += ri[1];
                    botSum += ri[2];
                } else {
                    rsum += ri[0];
                    gsum += ri[1];
                    bsum += ri[2];
                }
            }

            int idx = blurRadius;
            i = 0;

            while (i < width) {
                // After the output is written, the window slides one step. Subtracting rsum lowers
                // each left weight by one, the oldest sample is replaced by the next one on the
                // right, and adding rotSum raises each right weight by one. The new centre then
                // moves from the right sum to the left.
                r[outIndex] = dv[r2];
                g[outIndex] = dv[g2];
                b[outIndex] = dv[b2];

                r2 -= rsum;
                g2 -= gsum;
                b2 -= bsum;

                ri = stack[(idx - blurRadius + len2) % len2];

                rsum -= ri[0];
                gsum -= ri[1];
                bsum -= ri[2];

                if (i3 == 0) {
                    // The clamped read columns are the same for every row, so they are worked out
                    // on the first row only.
                    vmin[i] = MathUtils.min(i + blurRadius + 1, w);
                }

                int v = pixels[startIndex + vmin[i] + index];

                ri[0] = v >> 16 & 255;
                ri[1] = v >> 8 & 255;
                ri[2] = v & 255;

                rotSum += ri[0];
                gotSum += ri[1];
                botSum += ri[2];

                r2 += rotSum;
                g2 += gotSum;
                b2 += botSum;

                idx = (idx + 1) % len2;

                ri = stack[idx % len2];

                rsum += ri[0];
                gsum += ri[1];
                bsum += ri[2];

                rotSum -= ri[0];
                gotSum -= ri[1];
                botSum -= ri[2];

                i++;
                outIndex++;
            }

            index += stride;
        }

        // This pass reads only the r, g and b planes, which are packed width per row without
        // stride, so writing into pixels cannot disturb later reads.
        for (int i2 = 0; i2 < width; i2++) {
            int r2 = 0;
            int g2 = 0;
            int b2 = 0;

            int rsum = 0;
            int gsum = 0;
            int bsum = 0;

            int rotSum = 0;
            int gotSum = 0;
            int botSum = 0;

            // offset is clamped at row 0 and stops advancing at row h, so rows past either edge
            // repeat the edge row; for radius 2 the first window reads rows 0, 0, 0, 1, 2.
            int offset = -blurRadius * width;

            int i;

            for (i = -blurRadius; i <= blurRadius; i++) {
                int idx4 = MathUtils.max(0, offset) + i2;

                int[] ri = stack[i + blurRadius];

                ri[0] = r[idx4];
                ri[1] = g[idx4];
                ri[2] = b[idx4];

                int rbs = radiusP1 - MathUtils.abs(i);

                r2 += r[idx4] * rbs;
                g2 += g[idx4] * rbs;
                b2 += b[idx4] * rbs;

                if (i > 0) {
                    rotSum += ri[0];
                    gotSum += ri[1];
                    botSum += ri[2];
                } else {
                    rsum += ri[0];
                    gsum += ri[1];
                    bsum += ri[2];
                }

                if (i < h) {
                    offset += width;
                }
            }

            int index2 = (i2) + startIndex;
            int idx = blurRadius;

            for (i = 0; i < end; i++) {
                pixels[index2] =
                        (~0xFFFFFF & pixels[index2])
                                | dv[r2] << 16
                                | dv[g2] << 8
                                | dv[b2];

                r2 -= rsum;

                g2 -= gsum;

                b2 -= bsum;

                int[] ri3 = stack[(idx - blurRadius + len2) % len2];

                rsum -= ri3[0];

                gsum -= ri3[1];

                bsum -= ri3[2];

                if (i2 == 0) {
                    // Here vmin holds a plane offset, the clamped row times width.
                    vmin[i] = MathUtils.min(i + radiusP1, h) * width;
                }

                int idx3 = i2 + vmin[i];

                ri3[0] = r[idx3];
                ri3[1] = g[idx3];
                ri3[2] = b[idx3];

                rotSum += ri3[0];
                gotSum += ri3[1];
                botSum += ri3[2];

                r2 += rotSum;

                g2 += gotSum;

                b2 += botSum;

                idx = (idx + 1) % len2;

                ri3 = stack[idx];

                rsum += ri3[0];
                gsum += ri3[1];
                bsum += ri3[2];

                rotSum -= ri3[0];
                gotSum -= ri3[1];
                botSum -= ri3[2];

                index2 += stride;
            }
        }
    }

}
