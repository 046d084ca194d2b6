/*
 * Per-row handler: onEvent treats sharedOffset as a row number and hands count consecutive pixels
 * of that row, starting offset pixels in, to ColorUtil.setAlpha.
 */
package lib;

// Caps the alpha of the pixels in one row at the given value
public final class AlphaFillTask implements ChainedListener {
    private final int stride;
    private final int offset;
    private final int count;
    private final int[] pixels;
    private final int alpha;

    public AlphaFillTask(int stride, int offset, int count, int[] pixels, int alpha) {
        this.stride = stride;
        this.offset = offset;
        this.count = count;
        this.pixels = pixels;
        this.alpha = alpha;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        // The row starts at sharedOffset * stride + offset. For example, stride 100, offset 10,
        // count 5 and row 3 cover indices 310 to 314.
        int end = (sharedOffset * stride + offset) + count;

        for (int i = sharedOffset * stride + offset; i < end; i++) {
            ColorUtil.setAlpha(pixels, i, alpha);
        }

    }
}
