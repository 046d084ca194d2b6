/*
 * Applies a 4x5 color matrix to one row per event. sharedOffset picks the row, and the source
 * pixels and dest arrays have separate strides but share the column range startX to startX +
 * width. Each output channel is a linear combination of the input red, green, blue and alpha plus
 * a constant, clamped to 0..255.
 */
package lib;

final class ColorMatrixTask implements ChainedListener {
    private final int startX;
    private final int width;
    private final int stride;
    private final int destStride;
    private final int[] pixels;
    /**
     * Matrix rows produce, in order, output alpha (m0x), red (m1x), green (m2x) and blue (m3x).
     * Columns multiply input red, green, blue and alpha, and the fifth column is added as a
     * constant.
     */
    private final double m00;
    private final double m01;
    private final double m02;
    private final double m03;
    private final double m04;

    private final double m10;
    private final double m11;
    private final double m12;
    private final double m13;
    private final double m14;

    private final double m20;
    private final double m21;
    private final double m22;
    private final double m23;
    private final double m24;

    private final double m30;
    private final double m31;
    private final double m32;
    private final double m33;
    private final double m34;
    private final int[] dest;

    ColorMatrixTask(int startX, int width, int stride, int destStride, int[] pixels,
            double m00, double m01, double m02, double m03, double m04,
            double m10, double m11, double m12, double m13, double m14,
            double m20, double m21, double m22, double m23, double m24,
            double m30, double m31, double m32, double m33, double m34,
            int[] dest) {
        this.startX = startX;
        this.width = width;
        this.stride = stride;
        this.destStride = destStride;
        this.pixels = pixels;
        this.m00 = m00;
        this.m01 = m01;
        this.m02 = m02;
        this.m03 = m03;
        this.m04 = m04;

        this.m10 = m10;
        this.m11 = m11;
        this.m12 = m12;
        this.m13 = m13;
        this.m14 = m14;

        this.m20 = m20;
        this.m21 = m21;
        this.m22 = m22;
        this.m23 = m23;
        this.m24 = m24;

        this.m30 = m30;
        this.m31 = m31;
        this.m32 = m32;
        this.m33 = m33;
        this.m34 = m34;
        this.dest = dest;
    }

    @Override
    public final void onEvent(int sharedOffset, Object unused1, Object unused2) {
        int end = startX + width;
        int srcOffset = sharedOffset * stride;
        int destOffset = sharedOffset * destStride;

        for (int x = startX; x < end; x++) {
            int pixel = pixels[srcOffset + x];
            int r1 = (pixel >>> 16) & 0xFF;
            int g1 = (pixel >>> 8) & 0xFF;
            int b1 = pixel & 0xFF;
            int a1 = (pixel & 0xFF000000) >>> 24;
            // For example, m00..m04 = 0, 0, 0, 1, 0 copies the input alpha. Results are clamped,
            // then truncated by the int cast, so 300.7 becomes 255 and 12.9 becomes 12.
            int a2 = (int) MathUtils.clamp(m00 * r1 + m01 * g1 + m02 * b1 + m03 * a1 + m04, 0.0, 255.0);
            int r2 = (int) MathUtils.clamp(m10 * r1 + m11 * g1 + m12 * b1 + m13 * a1 + m14, 0.0, 255.0);
            int g2 = (int) MathUtils.clamp(m20 * r1 + m21 * g1 + m22 * b1 + m23 * a1 + m24, 0.0, 255.0);
            int b2 = (int) MathUtils.clamp(m30 * r1 + m31 * g1 + m32 * b1 + m33 * a1 + m34, 0.0, 255.0);
            // Output goes to the same column x, so each dest row needs at least startX + width
            // entries past destOffset.
            dest[destOffset + x] = ColorUtil.packArgbChannels(a2, r2, g2, b2);
        }

    }
}
