/*
 * Row task that applies a sparse alpha mask to an int pixel array for columns startX up to endX
 * (exclusive), where row y starts at y * width. It looks up mask row y - rowOffset and column x -
 * columnOffset; a missing row or missing value clears the pixel to 0, 255 keeps it, and any other
 * value rescales it through ColorRange.scaleAlpha.
 */
package lib;

import java.util.Arrays;

final class AlphaMaskRow implements ChainedListener
{
    private final ParallelArrayMap rows;
    private final int rowOffset;
    private final int width;
    private final int[] pixels;
    private final int startX;
    private final int endX;
    private final int columnOffset;

    AlphaMaskRow(ParallelArrayMap rows, int rowOffset, int width, int[] pixels, int startX, int endX, int columnOffset)
    {
        this.rows = rows;
        this.rowOffset = rowOffset;
        this.width = width;
        this.pixels = pixels;
        this.startX = startX;
        this.endX = endX;
        this.columnOffset = columnOffset;
    }

    @Override
    public final void onEvent(final int y, Object o, Object o1)
    {
        ParallelArrayMap d = (ParallelArrayMap) rows.get(y - rowOffset);
        int offset = y * width;
        if (d == null) {
            // no mask on this row, hide all
            Arrays.fill(pixels, offset + startX, offset + endX, 0);
        }
        else {
            for (int x = startX; x < endX; x++) {
                Integer alpha = (Integer) d.get(x - columnOffset);
                int idd = offset + x;
                if (alpha == null) {
                    // not visible at all
                    pixels[idd] = 0;
                }
                else if (alpha != 255) {
                    pixels[idd] = ColorRange.scaleAlpha(alpha, pixels[idd]);
                }
            }
        }
    }
}
