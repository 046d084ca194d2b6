/*
 * Grows matches of one colour in a pixel grid: for the row it is called with, every column from
 * startCol over colCount whose pixel equals matchColor gets a rectangular block around it in
 * target set to fillValue. extendLeft and extendRight set how many rows the block spans before and
 * after the match, capped at 0 and maxX. extendUp and extendDown do the same for columns, capped
 * at 0 and the end of the scanned columns.
 */
package lib;

final class FillRegion implements ChainedListener {
    private final int stride;
    private final int startCol;
    private final int colCount;
    private final int[] pixels;
    private final int matchColor;
    private final int extendLeft;
    private final int extendRight;
    private final int maxX;
    private final int extendUp;
    private final int extendDown;
    private final int[] target;
    private final int fillValue;

    FillRegion(int stride, int startCol, int colCount, int[] pixels, int matchColor, int extendLeft, int extendRight, int maxX, int extendUp, int extendDown, int[] target, int fillValue) {
        this.stride = stride;
        this.startCol = startCol;
        this.colCount = colCount;
        this.pixels = pixels;
        this.matchColor = matchColor;
        this.extendLeft = extendLeft;
        this.extendRight = extendRight;
        this.maxX = maxX;
        this.extendUp = extendUp;
        this.extendDown = extendDown;
        this.target = target;
        this.fillValue = fillValue;
    }

    @Override
    public final void onEvent(int row, Object arg1, Object arg2) {
        int rowOffset = row * this.stride;

        int col = this.startCol;
        int end = col + this.colCount;

        while (col < end) {

            int offset = rowOffset + col;

            if (this.pixels[offset] == this.matchColor) {

                // Both ranges have an exclusive upper end. A match at row 10, column 5 with
                // extendLeft 2, extendRight 3, extendUp 1, extendDown 2 and no capping fills rows
                // 8 to 12 and columns 4 to 6, which is 15 cells.
                int start = MathUtils.max(row - this.extendLeft, 0);
                int last = MathUtils.min(row + this.extendRight, this.maxX);

                for (int index2 = start; index2 < last; ++index2) {

                    int start2 = MathUtils.max(col - this.extendUp, 0);
                    int last2 = MathUtils.min(col + this.extendDown, end);

                    for (int index4 = start2; index4 < last2; ++index4) {
                        // target is indexed with the same stride as pixels, so both arrays must
                        // share one layout.
                        this.target[index2 * this.stride + index4] = this.fillValue;
                    }
                }
            }

            ++col;
        }
    }
}
