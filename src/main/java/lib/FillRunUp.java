/*
 * For one column per call, finds the highest-numbered row from startIndex to startIndex + count -
 * 1 whose pixel differs from matchColor. It paints that pixel and up to len - 1 pixels in the rows
 * before it with color. Only that first run is painted, and a column whose pixels all match is
 * left unchanged.
 */
package lib;

final class FillRunUp implements ChainedListener {
    private final int startIndex;
    private final int count;
    private final int stride;
    private final int matchColor;
    private final int[] pixels;
    private final int color;
    private final int len;

    FillRunUp(int startIndex, int count, int stride, int matchColor, int[] pixels, int color, int len) {
        this.startIndex = startIndex;
        this.count = count;
        this.stride = stride;
        this.matchColor = matchColor;
        this.pixels = pixels;
        this.color = color;
        this.len = len;
    }

    @Override
    public final void onEvent(int column, Object arg1, Object arg2) {
        int index = this.startIndex;
        int end = index + this.count;

        while (--end >= index) {
            int pixOffset = end * this.stride + column;

            if (this.matchColor != this.pixels[pixOffset]) {
                this.pixels[pixOffset] = this.color;

                int len = this.len;

                // Painting stops at row 0: with len 3, a hit at row 7 paints rows 7, 6 and 5, and
                // a hit at row 1 paints only rows 1 and 0. A len of 1 or less paints the hit
                // alone.
                for (int index0 = 1; index0 < len; ++index0) {
                    if (end - index0 < 0) {
                        return;
                    }

                    this.pixels[pixOffset - index0 * this.stride] = this.color;
                }

                return;
            }
        }
    }
}
