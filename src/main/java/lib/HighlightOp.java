/*
 * Changes contrast around the level 150, but only for pixels whose red, green and blue are all at
 * or below threshold, one row per onEvent call. Results go to output at the same index as the
 * input, and alpha is kept.
 */
package lib;

final class HighlightOp implements ChainedListener {
    private final int stride;
    private final int startIndex;
    private final int count;
    private final int[] pixels;
    private final int threshold;
    private final double highlights;
    private final int[] output;

    HighlightOp(int stride, int startIndex, int count, int[] pixels, int threshold, double highlights, int[] output) {
        this.stride = stride;
        this.startIndex = startIndex;
        this.count = count;
        this.pixels = pixels;
        this.threshold = threshold;
        this.highlights = highlights;
        this.output = output;
    }

    @Override
    public final void onEvent(int row, Object arg1, Object arg2) {
        row *= this.stride;
        int x = row + this.startIndex;
        int end = x + this.count;

        while (x < end) {
            int pixel = this.pixels[x];

            int threshold = this.threshold;
            int[] pixels = this.pixels;

            int alpha = (pixel & ~0xFFFFFF) >>> 24;

            int r = pixel >>> 16 & 0xFF;

            double highlights = this.highlights;
            int[] outputAmount = this.output;

            int b = pixel & 0xFF;
            int g = pixel >>> 8 & 0xFF;

            // Each channel moves away from 150 by the factor highlights: a channel of 100 becomes
            // 75 at 0.5 and 125 at -0.5. Results are truncated, then clamped to 0..255.
            if (r <= threshold && g <= threshold && b <= threshold) {
                outputAmount[x] = ImageEffects.packArgbChannels(alpha,
                        MathUtils.clamp((int) (r + (r - 150.0) * highlights), 0, 255),
                        MathUtils.clamp((int) (g + (g - 150.0) * highlights), 0, 255),
                        MathUtils.clamp((int) (b + (b - 150.0) * highlights), 0, 255));
            } else if (pixels != outputAmount) {
                outputAmount[x] = pixel;
            }

            ++x;
        }

    }
}
