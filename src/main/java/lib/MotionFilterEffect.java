package lib;

import java.util.concurrent.atomic.AtomicInteger;

public class MotionFilterEffect extends MotionEffect {

    /*
     * Private.
     */

    private int[] previousFrame, savedFrame;

    /*
     * Private methods.
     */

    private PictureLoader passThrough(final PictureLoader input) {
        // Phase 0 clears the frame
        switch (this.phase) {
        case 0:
            input.getCanvas().drawRegion(0, 0, 0, input.getRemaining(), input.getFlags()).flush2();
            break;
        default:
            break;
        }
        return input;
    }

    /*
     * Public methods.
     */

    @Override
    public final PictureLoader render(final long pts, PictureLoader current, final int frameNumber, final int options, final int[] extraOptions) {
        final int w, h;
        if (this.previousFrame == null) {
            // Init buffers on the first frame
            this.previousFrame = current.copyPixels(new int[w = ((h = current.getFlags()) * current.getRemaining())], true).clone();
            // Flat buffer
            savedFrame = new int[w];
            return this.passThrough(current);
        }
        // Otherwise just store frame
        final int[] src;
        System.arraycopy(src = current.copyPixels(null, true), 0, savedFrame, 0, savedFrame.length);
        w = current.getRemaining();
        h = current.getFlags();
        // Conversion
        final int level = (int) Concurrency.scaleFloatByPercent(255F, this.strength);
        // Compare with the previous frame in parallel
        final int[] previous = this.previousFrame;
        final AtomicInteger counter = new AtomicInteger();
        Concurrency.runParallel(0, h, 1,
                null, new ToleranceMask(w, w, w, w, previous, src, level, level, this.direction == 1, src, counter));
        final int m = counter.get();
        // Copy current frame to previous
        System.arraycopy(savedFrame, 0, this.previousFrame, 0, savedFrame.length);
        // Compare the share of changed pixels, in percent, with the limit
        if (Concurrency.percentageInt(src.length - m, this.previousFrame.length) >= this.limit) return this.passThrough(current);
        // Re-use input
        if (!current.hasAlpha()) current.fromPixels(src);
        return current;
    }
}
