/*
 * Writes fillValue into targetPixels at index y when the source pixel at that same index has an
 * alpha that MathUtils.inRange accepts for 1 to 255; here y indexes a single pixel.
 */
package lib;

final class FillIfAlphaMatch implements ChainedListener {

    private final int[] sourcePixels;
    private final int[] targetPixels;
    private final int fillValue;

    FillIfAlphaMatch(int[] sourcePixels, int[] targetPixels, int fillValue) {
        this.sourcePixels = sourcePixels;
        this.targetPixels = targetPixels;
        this.fillValue = fillValue;
    }

    @Override
    public final void onEvent(int y, Object first, Object second) {
        if (MathUtils.inRange((sourcePixels[y] & 0xff000000) >>> 24, 1, 255)) {
            targetPixels[y] = fillValue;
        }
    }
}
