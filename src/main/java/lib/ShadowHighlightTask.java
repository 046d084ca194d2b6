/*
 * Per-row recoloring task: sharedOffset picks the row, which is read from pixels with stride and
 * written to dest with destStride over columns startX to startX + width. Each pixel is blended
 * toward its brightest channel, using shadowPercent inside the min/max color box and
 * highlightPercent outside it. The alpha byte is kept.
 */
package lib;

final class ShadowHighlightTask implements ChainedListener {
    private final int startX;
    private final int width;
    private final int stride;
    private final int destStride;
    private final int[] pixels;
    private final int minR;
    private final int minG;
    private final int minB;
    private final int maxR;
    private final int maxG;
    private final int maxB;
    private final int shadowPercent;
    private final int[] dest;
    private final int highlightPercent;

    ShadowHighlightTask(int startX, int width, int stride, int destStride, int[] pixels,
            int minR, int minG, int minB, int maxR, int maxG, int maxB, int shadowPercent,
            int[] dest, int highlightPercent) {
        this.startX = startX;
        this.width = width;
        this.stride = stride;
        this.destStride = destStride;
        this.pixels = pixels;
        this.minR = minR;
        this.minG = minG;
        this.minB = minB;
        this.maxR = maxR;
        this.maxG = maxG;
        this.maxB = maxB;
        this.shadowPercent = shadowPercent;
        this.dest = dest;
        this.highlightPercent = highlightPercent;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        int end = startX + width;
        int srcOffset = sharedOffset * stride;
        int destOffset = sharedOffset * destStride;

        for (int x = startX; x < end; x++) {
            int pixel = pixels[srcOffset + x];
            int red = (pixel >>> 16) & 0xFF;
            int green = (pixel >>> 8) & 0xFF;
            int blue = pixel & 0xFF;
            // Alpha stays in the top byte and is OR-ed back unchanged.
            int alpha = pixel & 0xFF000000;
            // Pixels inside the color box keep shadowPercent of their color, the rest highlightPercent
            if (ColorUtil.isInColorBox(red, green, blue, minR, minG, minB, maxR, maxG, maxB, true)) {
                // Each channel becomes c * p / 100 + max * (100 - p) / 100, with integer
                // truncation. For example, p 60 and (100, 50, 200) give range 80 and (140, 110,
                // 200). p 100 leaves the pixel unchanged, and p 0 turns it gray at the max
                // channel.
                int range = MathUtils.max(red, green, blue) * (100 - shadowPercent) / 100;
                int newRed = red * shadowPercent / 100 + range;
                int newGreen = green * shadowPercent / 100 + range;
                int newBlue = blue * shadowPercent / 100 + range;
                dest[destOffset + x] = alpha | ColorUtil.packRgb(newRed, newGreen, newBlue);
            } else {
                // Same blend with highlightPercent for pixels outside the box.
                int max = MathUtils.max(red, green, blue) * (100 - highlightPercent) / 100;
                int newRed = red * highlightPercent / 100 + max;
                int newGreen = green * highlightPercent / 100 + max;
                int newBlue = blue * highlightPercent / 100 + max;
                dest[destOffset + x] = alpha | ColorUtil.packRgb(newRed, newGreen, newBlue);
            }
        }

    }
}
