/*
 * Compares one row of image A with the same row of image B and writes either B's pixel or 0 into
 * output for each column. The box passed to ColorRange.isInColorBox spans each channel of A from
 * minus toleranceLow to plus toleranceHigh. invert swaps which outcome keeps B, and every 0
 * written increments the shared mismatches counter.
 */
package lib;

import java.util.concurrent.atomic.AtomicInteger;

public final class ToleranceMask implements ChainedListener {

    private final int aStride;

    private final int bStride;

    private final int outStride;

    private final int width;

    private final int[] pixelsA;

    private final int[] pixelsB;

    private final int toleranceLow;

    private final int toleranceHigh;

    private final boolean invert;

    private final int[] output;

    private final AtomicInteger mismatches;

    public ToleranceMask(int aStride, int bStride, int outStride, int width, int[] pixelsA, int[] pixelsB, int toleranceLow, int toleranceHigh, boolean invert, int[] output, AtomicInteger mismatches) {
        this.aStride = aStride;
        this.bStride = bStride;
        this.outStride = outStride;
        this.width = width;
        this.pixelsA = pixelsA;
        this.pixelsB = pixelsB;
        this.toleranceLow = toleranceLow;
        this.toleranceHigh = toleranceHigh;
        this.invert = invert;
        this.output = output;
        this.mismatches = mismatches;
    }

    @Override
    public final void onEvent(int y, Object p0, Object p1) {
        int r;
        int g;

        int aStart = y * this.aStride + 0;
        int bStart = y * this.bStride;
        int oStart = y * this.outStride;
        int maxX = 0 + this.width;

        for (int x = 0; x < maxX; x++) {
            int a = this.pixelsA[aStart + x];

            // r, g_ and g hold A's red, green and blue channels, in that order.
            r = a >>> 16 & 255;
            int g_ = a >>> 8 & 255;
            g = a & 0xFF;

            int b = this.pixelsB[bStart + x];
            // The box bounds are not clamped, so with toleranceLow 10 a red of 5 gives a lower
            // bound of -5.
            if (ColorRange.isInColorBox(b >>> 16 & 0xFF, b >>> 8 & 0xFF, b & 0xFF, r - this.toleranceLow, g_ - this.toleranceLow, g - this.toleranceLow, r + this.toleranceHigh, g_ + this.toleranceHigh, g + this.toleranceHigh, true)) {
                // With invert set, a pixel inside the box is blanked and counted.
                if (this.invert) {
                    this.output[oStart + x] = 0;

                    this.mismatches.incrementAndGet();
                } else {
                    this.output[oStart + x] = b;
                }
            } else if (this.invert) {
                this.output[oStart + x] = b;
            } else {
                this.output[oStart + x] = 0;

                this.mismatches.incrementAndGet();
            }
        }
    }
}
