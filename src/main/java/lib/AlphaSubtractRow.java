/*
 * Inverse of the mask row task: for row y it looks up mask row y - rowOffset and, for columns
 * startX up to endX (exclusive), removes what the mask covers. A missing mask row or missing value
 * leaves pixels as they are, and 255 clears the pixel to 0. Any other value rescales by its
 * complement, so a mask value of 64 scales the pixel with 255 - 64 = 191.
 */
package lib;

final class AlphaSubtractRow implements ChainedListener
{
    private final ParallelArrayMap rows;
    private final int rowOffset;
    private final int width;
    private final int startX;
    private final int endX;
    private final int columnOffset;
    private final int[] pixels;

    AlphaSubtractRow(ParallelArrayMap rows, int rowOffset, int width, int startX, int endX, int columnOffset, int[] pixels)
    {
        this.rows = rows;
        this.rowOffset = rowOffset;
        this.width = width;
        this.startX = startX;
        this.endX = endX;
        this.columnOffset = columnOffset;
        this.pixels = pixels;
    }

    @Override
    public final void onEvent(final int y, Object o, Object o1)
    {
        ParallelArrayMap d = (ParallelArrayMap) rows.get(y - rowOffset);
        if (d == null) {
            return;
        }

        int offset = y * width;
        for (int x = startX; x < endX; x++) {
            Integer alpha = (Integer) d.get(x - columnOffset);
            int idd = offset + x;
            if (alpha != null) {
                if (alpha == 255) {
                    // a full mask value makes the pixel transparent
                    pixels[idd] = 0;
                }
                else {
                    // soft inverse
                    pixels[idd] = ColorRange.scaleAlpha(255 - alpha, pixels[idd]);
                }
            }
        }
    }
}
