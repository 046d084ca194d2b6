/*
 * Fills one row of a boolean mask per call, marking each pixel whose ARGB value falls inside a
 * fixed RGB box. onEvent maps mask row y to pixel row yOffset + y in a shared pixel array with the
 * given stride and writes into the caller's mask.
 */
package lib;

public final class TileLoader implements ChainedListener {
    @Override
    public final void onEvent(final int y, final Object data, final Object extra) {
        int column = this.width;
        int rowStart = 0;
        // Example: yOffset 2, y 3, stride 100 and pixelOffset 5 read pixels 505 through 505 +
        // width - 1 into mask[3].
        rowStart += (this.yOffset + y) * this.stride;
        while (true) {
            --column;
            if (column < 0) {
                break;
            }

            // Columns run from width - 1 down to 0, so mask[y] must hold at least width entries.
            this.mask[y][column] = ColorRange.isArgbInColorBox(this.pixels[column + rowStart
                    + this.pixelOffset], this.rMin, this.rMax, this.gMin,
                    this.gMax, this.bMin, this.bMax);
        }

    }

    public TileLoader(final int width, final int yOffset, final int stride,
            final boolean[][] mask, final int[] pixels,
            final int pixelOffset, final int rMin, final int rMax,
            final int gMin, final int gMax, final int bMin,
            final int bMax) {
        this.width = width;
        this.yOffset = yOffset;
        this.stride = stride;
        this.mask = mask;
        this.pixels = pixels;
        this.pixelOffset = pixelOffset;
        this.rMin = rMin;
        this.rMax = rMax;
        this.gMin = gMin;
        this.gMax = gMax;
        this.bMin = bMin;
        this.bMax = bMax;
    }

    private final int width;
    private final int yOffset;
    private final int stride;
    private final boolean[][] mask;
    private final int[] pixels;
    private final int pixelOffset;
    private final int rMin;
    private final int rMax;
    private final int gMin;
    private final int gMax;
    private final int bMin;
    private final int bMax;
}
