package lib;

/**
 * Copies one row of a nearest-neighbour scaled image per event, reading packed int pixels from src
 * and writing them into dest.
 */
final class NearestScaleTask implements ChainedListener {
    private final int destOffset;
    private final int destStride;
    private final int width;
    private final double xScale;
    private final double yScale;
    private final int[] dest;
    private final int[] src;
    private final int srcOffset;
    private final int srcStride;

    NearestScaleTask(int destOffset, int destStride, int width, double xScale, double yScale,
            int[] dest, int[] src, int srcOffset, int srcStride) {
        this.destOffset = destOffset;
        this.destStride = destStride;
        this.width = width;
        this.xScale = xScale;
        this.yScale = yScale;
        this.dest = dest;
        this.src = src;
        this.srcOffset = srcOffset;
        this.srcStride = srcStride;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        // sharedOffset is the destination row index, so each event fills exactly one row of width
        // pixels.
        int destOffset = this.destOffset + sharedOffset * this.destStride;

        for (int x = 0; x < width; ++x) {
            double srcX = Math.floor(x * this.xScale);
            double srcY = Math.floor(sharedOffset * this.yScale);
            // Floors both axes, so with xScale and yScale 0.5, pixel (5, 3) reads source column 2,
            // row 1, at srcOffset + srcStride + 2.
            int srcOffset = this.srcOffset + (int) (srcY * this.srcStride + srcX);
            dest[destOffset + x] = this.src[srcOffset];
        }

    }
}
