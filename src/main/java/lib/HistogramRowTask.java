/*
 * Scans one row of packed ARGB pixels and skips those equal to transparentKey. For each remaining
 * pixel it stores a value chosen by mode into sink through ProgressTracker.putIntoMap, passing the
 * row, width and column. The first element of the shared counter array counts how many pixels were
 * stored, across every row processed with the same array.
 */
package lib;

public final class HistogramRowTask implements ChainedListener {

    private final int rowStride;

    private final int width;

    private final int[] pixels;

    private final int transparentKey;

    private final int[] counter;

    private final int mode;

    private final ParallelArrayMap sink;

    private final int fixedValue;

    private final int refR;

    private final int refG;

    private final int refB;

    public HistogramRowTask(int rowStride, int width, int[] pixels, int transparentKey, int[] counter, int mode, ParallelArrayMap sink, int fixedValue, int refR, int refG, int refB) {
        this.rowStride = rowStride;
        this.width = width;
        this.pixels = pixels;
        this.transparentKey = transparentKey;
        this.counter = counter;
        this.mode = mode;
        this.sink = sink;
        this.fixedValue = fixedValue;
        this.refR = refR;
        this.refG = refG;
        this.refB = refB;
    }

    @Override
    public final void onEvent(int y, Object p0, Object p1) {
        int start = y * this.rowStride;
        int maxX = 0 + this.width;

        for (int x = 0; x < maxX; x++) {
            int pixel = this.pixels[start + x];
            if (pixel == this.transparentKey) {
                continue;
            }
            // Locking on the shared counter array makes each map write and its counter increment
            // one step, even when several rows run at once.
            synchronized (this.counter) {
                switch (this.mode) {
                    case 1:
                        // Mode 1 stores the alpha byte, so 0x80FF0000 gives 128.
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, (pixel & -16777216) >>> 24);
                        break;
                    case 2:
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, this.fixedValue);
                        break;
                    case 3:
                        // Modes 3 and 4 both store the same clampedDifference against the
                        // reference colour.
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, ImageOps.clampedDifference(pixel >>> 16 & 0xFF, pixel >>> 8 & 0xFF, pixel & 0xFF, this.refR, this.refG, this.refB));
                        break;
                    case 4:
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, ImageOps.clampedDifference(pixel >>> 16 & 0xFF, pixel >>> 8 & 0xFF, pixel & 0xFF, this.refR, this.refG, this.refB));
                        break;
                    case 5:
                        // Mode 5 combines the three per-channel differences from the reference
                        // colour through MathUtils.min.
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, MathUtils.min(MathUtils.abs(this.refR - (pixel >>> 16 & 0xFF)), MathUtils.abs(this.refG - (pixel >>> 8 & 0xFF)), MathUtils.abs(this.refB - (pixel & 0xFF))));
                        break;
                    case 6:
                        // Shifts bind more loosely than addition, so mode 6 computes
                        // ((dR+dG)>>1)+dB and then halves it: distances 10, 20 and 40 give 15,
                        // then 55, then 27.
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, (MathUtils.abs(this.refR - (pixel >>> 16 & 0xFF)) + MathUtils.abs(this.refG - (pixel >>> 8 & 0xFF)) >> 1) + MathUtils.abs(this.refB - (pixel & 0xFF)) >> 1);
                        break;
                    default:
                        // Any other mode stores 0 for each pixel that is not skipped.
                        ProgressTracker.putIntoMap(this.sink, y, this.width, x, 0);
                        break;
                }

                this.counter[0] = this.counter[0] + 1;
            }
        }
    }
}
