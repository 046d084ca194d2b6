/*
 * Shifts the brightness of one row of a pixel rectangle per onEvent call, reading packed ARGB from
 * pixels and writing to output at the same index with alpha unchanged.
 * ImageEffects.applyBrightness builds one instance and passes it to Concurrency.runParallel over
 * the rows y to y + height.
 */
package lib;

final class BrightnessOp implements ChainedListener {
    private final int stride;
    private final int startIndex;
    private final int count;
    private final int[] pixels;
    private final double amount;
    private final int[] output;

    BrightnessOp(int stride, int startIndex, int count, int[] pixels, double amount, int[] output) {
        this.stride = stride;
        this.startIndex = startIndex;
        this.count = count;
        this.pixels = pixels;
        this.amount = amount;
        this.output = output;
    }

    @Override
    public final void onEvent(int row, Object arg1, Object arg2) {
        row *= this.stride;

        int x = row + this.startIndex;
        int end = x + this.count;

        while (x < end) {
            int pixel = this.pixels[x];
            int alpha = (pixel & ~0xFFFFFF) >>> 24;

            double bri = this.amount;
            int[] outputAmount = this.output;

            int b = pixel & 0xFF;
            int g = pixel >>> 8 & 0xFF;
            int r = pixel >>> 16 & 0xFF;

            double max = MathUtils.max(r, g, b);
            double brightnessAmount;

            // A positive amount moves all three channels by that fraction of the headroom above
            // the brightest one: (200,100,50) at 0.5 shifts by 27.5 to (227,127,77) after
            // truncation. A negative amount scales by max instead: at -0.5 the shift is -100,
            // giving (100,0,0) after clamping.
            if (bri >= 0) {
                brightnessAmount = (255 - max) * bri;

            } else {
                brightnessAmount = max * bri;
            }

            outputAmount[x] = ImageEffects.packArgbChannels(alpha,
                    MathUtils.clamp((int) (r + brightnessAmount), 0, 255),
                    MathUtils.clamp((int) (g + brightnessAmount), 0, 255),
                    MathUtils.clamp((int) (b + brightnessAmount), 0, 255));
            ++x;
        }

    }
}
