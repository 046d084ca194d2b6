/*
 * Caps the red, green and blue channels of packed ARGB pixels at fixed per-channel maxima, one row
 * per onEvent call, where y selects the row. The row starts at y times rowStride and rowCount
 * pixels are processed, from the last column back to column zero, overwriting the shared pixel
 * array in place.
 */
package lib;

final class ChannelScaleFilter implements ChainedListener {

    private final int rowStride;
    private final int rowCount;
    private final int[] pixels;
    private final int redMax;
    private final int greenMax;
    private final int blueMax;


    ChannelScaleFilter(int rowStride, int rowCount, int[] pixels, int redMax, int greenMax, int blueMax) {
        this.rowStride = rowStride;
        this.rowCount = rowCount;
        this.pixels = pixels;
        this.redMax = redMax;
        this.greenMax = greenMax;
        this.blueMax = blueMax;
    }

    @Override
    public final void onEvent(int y, Object first, Object second) {

        final int colOffset = 0 + rowCount;
        final int rowOffset = y * rowStride;

        for (int x = colOffset; --x >= 0; ) {
            final int pixelIndex = (rowOffset + x);
            final int currentArgb = pixels[pixelIndex];

            // Each channel is extracted, clamped with min and repacked; for example, red 192 with
            // redMax 100 becomes 100, while green 128 and blue 64 stay unchanged when their maxima
            // are 255.
            pixels[pixelIndex] = ColorRange.packArgbChannels(
                    MathUtils.min(255, (currentArgb & 0xff000000) >>> 24),
                    MathUtils.min(redMax, currentArgb >>> 16 & 255),
                    MathUtils.min(greenMax, currentArgb >>> 8 & 255),
                    MathUtils.min(blueMax, currentArgb & 255)
            );
        }

    }
}
