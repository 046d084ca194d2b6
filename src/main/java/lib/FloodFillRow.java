package lib;

final class FloodFillRow implements ChainedListener {

    private final int rowStride;
    private final int minIndex;
    private final int width;
    private final int matchValue;
    private final int[] pixels;
    private final int fillValue;
    private final int extent;

    FloodFillRow(int rowStride, int minIndex, int width, int matchValue, int[] pixels, int fillValue, int extent) {
        this.rowStride = rowStride;
        this.minIndex = minIndex;
        this.width = width;
        this.matchValue = matchValue;
        this.pixels = pixels;
        this.fillValue = fillValue;
        this.extent = extent;
    }

    @Override
    public final void onEvent(int y, Object first, Object second) {

        final int rowOffset = y * rowStride;

        // scan the row from right to left
        for (int x = minIndex + width; --x >= minIndex; ) {
            if (matchValue == pixels[rowOffset + x]) {
                continue;
            }
            pixels[rowOffset + x] = fillValue;
            // also fill the pixels to its left, up to extent pixels in total
            for (int i = 1; i < extent; i++) {
                if (x - i >= 0) {
                    pixels[rowOffset + x - i] = fillValue;
                } else {
                    break;
                }
            }
            break; // once one pixel has been filled,
            // move on to the next row
        }
    }
}
