/*
 * Per-row task: onEvent treats sharedOffset as the row and processes count pixels from offset into
 * it. It reads pixels and writes the same index in dest, so dest may be pixels itself. Each
 * pixel's HSL lightness becomes a midpoint that the channels are pushed away from for a positive
 * amount or pulled toward for a negative one; alpha is kept.
 */
package lib;

// Adjusts the saturation of each pixel in HSL space
final class HslAdjustTask implements ChainedListener {
    private final int stride;
    private final int offset;
    private final int count;
    private final int[] pixels;
    private final double amount;
    private final int[] dest;

    HslAdjustTask(int stride, int offset, int count, int[] pixels, double amount, int[] dest) {
        this.stride = stride;
        this.offset = offset;
        this.count = count;
        this.pixels = pixels;
        this.amount = amount;
        this.dest = dest;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        int end = (sharedOffset * stride + offset) + count;

        for (int i = sharedOffset * stride + offset; i < end; i++) {
            int pixel = pixels[i];
            int[] pixels = this.pixels;
            double saturationDelta = amount;
            int[] dest = this.dest;
            int index = i;
            double delta = saturationDelta;
            int skipIndex = index;
            int blue = pixel & 0xFF;
            int green = (pixel >>> 8) & 0xFF;
            int red = (pixel >>> 16) & 0xFF;
            int alpha = ((pixel & 0xFF000000) >>> 24);
            int[] arr = pixels;
            int max = MathUtils.max(red, green, blue);
            int min = MathUtils.min(red, green, blue);
            double chroma = (max - min) / 255.0;
            // Gray pixels have zero chroma and no saturation to change, so they are copied unless
            // dest is the source array.
            if (chroma == 0.0) {
                if (arr != dest) {
                    dest[skipIndex] = arr[skipIndex];
                }
            } else {
                double lightnessSum = (max + min) / 255.0;
                double lightness = lightnessSum / 2.0;
                // HSL saturation divides chroma by lightnessSum or by 2 - lightnessSum, depending
                // on which side of 0.5 the lightness lies.
                double saturation = (lightness < 0.5)
                        ? chroma / lightnessSum
                        : chroma / (2.0 - lightnessSum);
                double midpoint = lightness * 255.0;
                if (delta >= 0.0) {
                    double denom;
                    // Once delta + saturation reaches 1, dividing by saturation scales the
                    // channels so saturation reaches its maximum; otherwise ratio is 1 / (1 -
                    // delta) - 1. For example, (200, 150, 100) has saturation about 0.476 and
                    // midpoint 150. With amount 0.5 the ratio is 1, giving (250, 150, 50).
                    if (delta + saturation >= 1.0) {
                        denom = saturation;
                    } else {
                        denom = 1.0 - delta;
                    }

                    double ratio = 1.0 / denom - 1.0;
                    red = (int) (red + (red - midpoint) * ratio);
                    green = (int) (green + (green - midpoint) * ratio);
                    blue = (int) (blue + (blue - midpoint) * ratio);
                } else {
                    // A negative amount scales each channel's distance from the midpoint by 1 +
                    // amount, so -1 turns the pixel gray at the midpoint.
                    double ratio = delta;
                    red = (int) (midpoint + (red - midpoint) * (ratio + 1.0));
                    green = (int) (midpoint + (green - midpoint) * (ratio + 1.0));
                    blue = (int) (midpoint + (blue - midpoint) * (ratio + 1.0));
                }

                // The positive branch can go past 0..255, so channels are clamped before packing.
                int negRed = MathUtils.clamp(red, 0, 255);
                int negGreen = MathUtils.clamp(green, 0, 255);
                int negBlue = MathUtils.clamp(blue, 0, 255);
                dest[skipIndex] = ColorUtil.packArgbChannels(alpha, negRed, negGreen, negBlue);
            }
        }

    }
}
