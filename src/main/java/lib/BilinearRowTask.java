/*
 * Fills one target row by bilinear sampling of a source rectangle whose top-left corner is
 * (sourceX, sourceY), stepping scaleX and scaleY source pixels per target pixel. onEvent takes the
 * target row y, writes width opaque pixels starting at targetOffset in that row, and ignores its
 * other two arguments.
 */
package lib;

final class BilinearRowTask implements ChainedListener {
    private final int[] source;
    private final int sourceStride;
    private final int sourceX;
    private final int sourceY;
    private final int[] target;
    private final int targetStride;
    private final int targetOffset;
    private final int width;
    private final float scaleX;
    private final float scaleY;

    BilinearRowTask(int[] source, int sourceStride, int sourceX, int sourceY, int[] target, int targetStride,
                    int targetOffset, int width, float scaleX, float scaleY) {
        this.source = source;
        this.sourceStride = sourceStride;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.target = target;
        this.targetStride = targetStride;
        this.targetOffset = targetOffset;
        this.width = width;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final void onEvent(int y, Object p0, Object p1) {
        int[] source = this.source;
        int sourceStride = this.sourceStride;
        int sourceX = this.sourceX;
        int sourceY = this.sourceY;
        int[] target = this.target;
        int targetStride = this.targetStride;
        int targetOffset = this.targetOffset;
        int width = this.width;
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        int i = targetStride;
        int offset = targetOffset;
        int count = width;
        int startY = sourceY;
        int startX = sourceX;
        int sourcePitch = sourceStride;
        int[] source_ = source;
        int n = count;
        float yScale = scaleY;
        float xScale = scaleX;
        int rowStride_ = i;

        int rowStart = y * rowStride_;

        for (int x = 0; x < n; x++) {
            float sourceFx = x * xScale;
            float sourceFy = y * yScale;
            // The (int) cast truncates toward zero, which equals floor for non-negative
            // coordinates; x=3 with scaleX 0.5 gives sourceFx 1.5, baseX 1 and wx1 0.5.
            int baseX = (int) sourceFx;
            int baseY = (int) sourceFy;
            float wx1 = sourceFx - baseX;
            float wy1 = sourceFy - baseY;

            // The right and lower neighbours are read at +1 and +sourcePitch, so the source must
            // hold one more column and row beyond every sampled base position, or the reads go out
            // of bounds.
            int topLeftIndex = (startY + baseY) * sourcePitch + startX + baseX;
            int tl = source_[topLeftIndex];
            int tr = source_[topLeftIndex + 1];
            int bl = source_[topLeftIndex + sourcePitch];
            int br = source_[topLeftIndex + sourcePitch + 1];

            float wx0 = 1.0F - wx1;
            float wy0 = 1.0F - wy1;

            // The four weights sum to 1, which keeps each channel within 0..255; with wx1 0.5 and
            // wy1 0.25 they are 0.375, 0.375, 0.125 and 0.125.
            float wTl = wy0 * wx0;
            float wTr = wy0 * wx1;
            float wBl = wy1 * wx0;
            float wBr = wy1 * wx1;

            // The weighted sum is truncated, not rounded, to an int.
            int r = (int) ((tl >>> 16 & 255) * wTl
                    + (tr >>> 16 & 255) * wTr
                    + (bl >>> 16 & 255) * wBl
                    + (br >>> 16 & 255) * wBr);

            int g = (int) ((tl >>> 8 & 255) * wTl
                    + (tr >>> 8 & 255) * wTr
                    + (bl >>> 8 & 255) * wBl
                    + (br >>> 8 & 255) * wBr);

            int b = (int) ((tl & 255) * wTl + (tr & 255) * wTr
                    + (bl & 255) * wBl + (br & 255) * wBr);

            // Alpha is forced to 0xFF whatever the source pixels' alpha is.
            target[rowStart + offset + x] = 0xFF000000
                    | ImageScaler.packRgb(r, g, b);
        }
    }
}
