/*
 * Converts one row of packed ARGB ints into three bytes per pixel, in blue, green, red order,
 * dropping alpha. The row index arrives through onEvent, and the two extra arguments are ignored.
 */
package lib;

public final class BgrRowWriter implements ChainedListener {
    private final int width;

    private final int srcStride;

    private final int dstStride;

    private final int[] pixels;

    private final byte[] bytes;

    public BgrRowWriter(int width, int srcStride, int dstStride, int[] pixels, byte[] bytes) {
        this.width = width;
        this.srcStride = srcStride;
        this.dstStride = dstStride;
        this.pixels = pixels;
        this.bytes = bytes;
    }

    @Override
    public final void onEvent(int y, Object p0, Object p1) {
        int maxX = 0 + this.width;
        int srcRow = y * this.srcStride;
        int dstRow = y * this.dstStride;

        for (int x = 0; x < maxX; x++) {
            int pixel = this.pixels[srcRow + x];
            int r = pixel >>> 16 & 0xFF;
            int g = pixel >>> 8 & 0xFF;
            int b = pixel & 0xFF;
            // dstStride counts bytes, so pixel x=2 of a row lands at dstRow+6 through dstRow+8.
            int offset = dstRow + x * 3;

            this.bytes[offset] = (byte) b;
            this.bytes[offset + 1] = (byte) g;
            this.bytes[offset + 2] = (byte) r;
        }
    }
}
