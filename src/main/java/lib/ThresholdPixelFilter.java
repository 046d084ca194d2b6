/*
 * Replaces every pixel in one row whose red, green and blue lie inside a colour box, as judged by
 * ColorRange.isInColorBox, with a fixed replacement value. Each onEvent call handles the row
 * selected by index and scans it left to right in place. Alpha plays no part in the test, but the
 * whole pixel, alpha included, is overwritten.
 */
package lib;

final class ThresholdPixelFilter implements ChainedListener {

    private final int rowStride;
    private final int rowOffset;
    private final int rowCount;
    private final int[] pixels;
    private final int redLow;
    private final int greenLow;
    private final int blueLow;
    private final int redHigh;
    private final int greenHigh;
    private final int blueHigh;
    private final int replacement;

    ThresholdPixelFilter(int rowStride, int rowOffset, int rowCount, int[] pixels, int redLow, int greenLow, int blueLow, int redHigh, int greenHigh, int blueHigh, int replacement) {
        this.rowStride = rowStride;
        this.rowOffset = rowOffset;
        this.rowCount = rowCount;
        this.pixels = pixels;
        this.redLow = redLow;
        this.greenLow = greenLow;
        this.blueLow = blueLow;
        this.redHigh = redHigh;
        this.greenHigh = greenHigh;
        this.blueHigh = blueHigh;
        this.replacement = replacement;
    }

    @Override
    public final void onEvent(int index, Object first, Object second) {
        int startX, rowLength;
        // The row spans rowCount pixels from index times rowStride plus rowOffset; index 2, stride
        // 100, offset 10 and count 5 cover pixels 210 to 214.
        for (startX = (index * rowStride + rowOffset), rowLength = startX + rowCount; startX < rowLength; ++startX) {
            final int pixel;
            if (true == ColorRange.isInColorBox((pixel = pixels[startX]) >>> 16 & 255, pixel >>> 8 & 255, pixel & 255, redLow, greenLow, blueLow, redHigh, greenHigh, blueHigh, true)) {
                pixels[startX] = replacement;
            }
        }
    }
}
