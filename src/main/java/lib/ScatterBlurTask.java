/*
 * Randomized scatter blur. For the given sharedOffset, each row y from startRow to endRow averages
 * sampleCount source pixels taken at random angles and distances around (sharedOffset, y) and
 * stores the average in dest. The sample buffer is allocated once per event and reused for every
 * row. Averaging is either alpha-weighted or plain with a fixed opaque alpha.
 */
package lib;

final class ScatterBlurTask implements ChainedListener {
    private final int sampleCount;
    private final int startRow;
    private final int endRow;
    private final RandomSource random;
    private final int radius;
    private final int jitter;
    private final int srcWidth;
    private final int srcHeight;
    private final int[] src;
    private final int destWidth;
    private final int[] dest;
    private final boolean alphaWeighted;

    ScatterBlurTask(int sampleCount, int startRow, int endRow, RandomSource random, int radius,
            int jitter, int srcWidth, int srcHeight, int[] src, int destWidth, int[] dest, boolean alphaWeighted) {
        this.sampleCount = sampleCount;
        this.startRow = startRow;
        this.endRow = endRow;
        this.random = random;
        this.radius = radius;
        this.jitter = jitter;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.src = src;
        this.destWidth = destWidth;
        this.dest = dest;
        this.alphaWeighted = alphaWeighted;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        int[] sourcePixels = new int[sampleCount];

        for (int y = startRow; y < endRow; ++y) {
            for (int i = 0; i < sampleCount; ++i) {
                // Distance comes from random.nextInRange(radius, jitter), and the angle in radians
                // is nextDouble() times 2 pi.
                double distance = this.random.nextInRange(radius, jitter);
                double angle = this.random.random.nextDouble() * 3.141592653589793 * 2.0;
                int sampleX = (int) (sharedOffset + Math.sin(angle) * distance);
                int sampleY = (int) (y + Math.cos(angle) * distance);
                // Coordinates are clamped to 0..srcWidth and 0..srcHeight, including the upper
                // bound.
                sampleX = MathUtils.clamp(sampleX, 0, srcWidth);
                sampleY = MathUtils.clamp(sampleY, 0, srcHeight);
                // The sample is read at sampleX * destWidth + sampleY, the same layout the result
                // is written with.
                sourcePixels[i] = src[sampleX * destWidth + sampleY];
            }

            long alphaSum = 0L;
            // -1 weights each sample by its own alpha; otherwise the result gets this fixed alpha
            long alphaScale;
            if (this.alphaWeighted) {
                alphaScale = -1L;
            } else {
                alphaScale = 255L;
            }

            long rSum = 0L;
            long gSum = 0L;
            long bSum = 0L;
            // This local shadows the field and holds the buffer length.
            long sampleCount = sourcePixels.length;
            if (alphaScale < 0L) {
                int index = sourcePixels.length;

                // Weighted mode multiplies each channel by its sample's alpha, so transparent
                // samples add nothing, and alphaSum becomes the total alpha. For example, samples
                // (alpha 255, red 200) and (alpha 0, red 0) give red 255 * 200 / 255 = 200 and
                // alpha 255 / 2 = 127.
                while (--index >= 0) {
                    int sample = sourcePixels[index];
                    int sampleAlpha = (sample & 0xFF000000) >>> 24;
                    alphaSum += sampleAlpha;
                    rSum += sampleAlpha * ((sample >>> 16) & 0xFF);
                    gSum += sampleAlpha * ((sample >>> 8) & 0xFF);
                    bSum += sampleAlpha * (sample & 0xFF);
                }
            } else {
                int index = sourcePixels.length;

                while (--index >= 0) {
                    int sample = sourcePixels[index];
                    // In plain mode alphaSum just counts samples, so the divisions give the
                    // ordinary mean.
                    ++alphaSum;
                    rSum += (sample >>> 16) & 0xFF;
                    gSum += (sample >>> 8) & 0xFF;
                    bSum += sample & 0xFF;
                }
            }

            int color;
            // A zero alphaSum, from all-transparent samples in weighted mode or from no samples,
            // yields 0 and avoids dividing by zero.
            if (alphaSum == 0L) {
                color = 0;
            } else {
                long resultRed = rSum / alphaSum;
                long resultGreen = gSum / alphaSum;
                long resultBlue = bSum / alphaSum;
                long resultAlpha = alphaSum / sampleCount;
                if (alphaScale < 0L) {
                    color = ColorUtil.packArgbChannels((int) resultAlpha, (int) resultRed, (int) resultGreen, (int) resultBlue);
                } else {
                    color = ColorUtil.packArgbChannels((int) alphaScale, (int) resultRed, (int) resultGreen, (int) resultBlue);
                }
            }

            dest[sharedOffset * destWidth + y] = color;
        }

    }
}
