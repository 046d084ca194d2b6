/*
 * Bilinear resampling of one destination row per event. onEvent treats sharedOffset as the
 * destination row and maps each of width columns back to a fractional source position with the two
 * scale factors. It then blends the four surrounding source pixels channel by channel. The source
 * region starts at (srcX, srcY) in an array of stride srcStride, and output lands at column destX
 * of the row.
 */
package lib;

final class BilinearScaleTask implements ChainedListener {
    private final int[] src;
    private final int srcStride;
    private final int srcX;
    private final int srcY;
    private final int[] dest;
    private final int destStride;
    private final int destX;
    private final int width;
    private final float xScale;
    private final float yScale;

    BilinearScaleTask(int[] src, int srcStride, int srcX, int srcY, int[] dest, int destStride,
            int destX, int width, float xScale, float yScale) {
        this.src = src;
        this.srcStride = srcStride;
        this.srcX = srcX;
        this.srcY = srcY;
        this.dest = dest;
        this.destStride = destStride;
        this.destX = destX;
        this.width = width;
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        int destY = sharedOffset;
        int[] pixels = src;
        int srcStride = this.srcStride;
        int srcX = this.srcX;
        int srcY = this.srcY;
        int[] dest = this.dest;
        int destStride = this.destStride;
        int destOffsetX = this.destX;
        int width = this.width;
        float scaleX = this.xScale;
        float scaleY = this.yScale;
        // destY only feeds the vertical source position; the write offset comes from sharedOffset
        // * destStride.
        int destRow = sharedOffset * destStride;

        for (int x = 0; x < width; ++x) {
            float srcXf = scaleX * x;
            float srcYf = scaleY * destY;
            // Truncation splits each position into an integer pixel and a fraction u or v, which
            // is in [0, 1) for non-negative positions.
            int sourceX = (int) srcXf;
            int sourceY = (int) srcYf;
            float u = srcXf - sourceX;
            float v = srcYf - sourceY;
            int topLeftIdx = (srcY + sourceY) * srcStride + srcX + sourceX;
            int topLeft = pixels[topLeftIdx];
            // This reads one pixel to the right and one row below the top-left, so the source must
            // reach one pixel past the largest sampled position. For example, width 50 with scale
            // 2.0 reaches sourceX 98 and reads column 99.
            int topRight = pixels[topLeftIdx + 1];
            int bottomRight = pixels[topLeftIdx + 1 + srcStride];
            int bottomLeft = pixels[topLeftIdx + srcStride];
            float oneMinusU = 1.0F - u;
            float oneMinusV = 1.0F - v;
            // The weights sum to 1: w2 is top-left, w4 top-right, w3 bottom-left and w1
            // bottom-right. For u 0.25 and v 0.5 they are 0.375, 0.125, 0.375 and 0.125.
            float w1 = u * v;
            float w2 = oneMinusU * oneMinusV;
            float w3 = oneMinusU * v;
            float w4 = u * oneMinusV;
            int alpha = (int) ((((topLeft & 0xFF000000) >>> 24) * w2)
                    + (((topRight & 0xFF000000) >>> 24) * w4)
                    + (((bottomLeft & 0xFF000000) >>> 24) * w3)
                    + (((bottomRight & 0xFF000000) >>> 24) * w1));
            int red = (int) ((((topLeft >>> 16) & 0xFF) * w2)
                    + (((topRight >>> 16) & 0xFF) * w4)
                    + (((bottomLeft >>> 16) & 0xFF) * w3)
                    + (((bottomRight >>> 16) & 0xFF) * w1));
            int green = (int) ((((topLeft >>> 8) & 0xFF) * w2)
                    + (((topRight >>> 8) & 0xFF) * w4)
                    + (((bottomLeft >>> 8) & 0xFF) * w3)
                    + (((bottomRight >>> 8) & 0xFF) * w1));
            int blue = (int) (((topLeft & 0xFF) * w2)
                    + ((topRight & 0xFF) * w4)
                    + ((bottomLeft & 0xFF) * w3)
                    + ((bottomRight & 0xFF) * w1));
            dest[destRow + destOffsetX + x] = ImageScaler.packArgbChannels(alpha, red, green, blue);
        }

    }
}
