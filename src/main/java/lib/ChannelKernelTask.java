/*
 * Per-row convolution step. onEvent reads the row from sharedOffset and receives the source matrix
 * and the output array as its two Object arguments. For each column from startX up to startX +
 * width, it calls MathUtils.convolve three times and applies a per-channel scale and offset. It
 * then rounds, clamps and stores a packed pixel that keeps the alpha from the pixels field.
 */
package lib;

final class ChannelKernelTask implements EventHandler {
    private final int startX;
    private final int width;
    private final int stride;
    private final int[] pixels;
    private final float[][] kernel;
    private final int radius;
    private final float rScale;
    private final float rOffset;
    private final float gScale;
    private final float gOffset;
    private final float bScale;
    private final float bOffset;

    ChannelKernelTask(int startX, int width, int stride, int[] pixels, float[][] kernel, int radius,
            float rScale, float rOffset, float gScale, float gOffset, float bScale, float bOffset) {
        this.startX = startX;
        this.width = width;
        this.stride = stride;
        this.pixels = pixels;
        this.kernel = kernel;
        this.radius = radius;
        this.rScale = rScale;
        this.rOffset = rOffset;
        this.gScale = gScale;
        this.gOffset = gOffset;
        this.bScale = bScale;
        this.bOffset = bOffset;
    }

    @Override
    public final void onEvent(int sharedOffset, Object matrixObj, Object outputObj) {
        int[] matrix = (int[]) matrixObj;
        int[] output = (int[]) outputObj;

        int destX = startX;
        int srcOffset = sharedOffset * stride;

        for (int i = startX + width; destX < i; destX++) {
            int pixel = srcOffset + destX;
            int alpha = (pixels[pixel] & 0xFF000000) >>> 24;
            // The three calls differ only in the mask and shift arguments; their results are used
            // as red, green and blue, in that order.
            float red = MathUtils.convolve(kernel, matrix, stride, destX, sharedOffset, startX + width, radius, 16711680, 16);
            float green = MathUtils.convolve(kernel, matrix, stride, destX, sharedOffset, startX + width, radius, 65280, 8);
            float blue = MathUtils.convolve(kernel, matrix, stride, destX, sharedOffset, startX + width, radius, 255, 0);
            // A linear adjustment comes before rounding: red 100.4 with rScale 1.2 and rOffset 5
            // gives 125.48, which rounds to 125.
            red = red * rScale + rOffset;
            green = green * gScale + gOffset;
            blue = blue * bScale + bOffset;
            red = Math.round(red);
            green = Math.round(green);
            blue = Math.round(blue);
            // packedAlpha, packedRed and packedGreen receive the clamped red, green and blue
            // results and are passed after alpha as the color channels.
            int packedAlpha = MathUtils.clamp((int) red, 0, 255);
            int packedRed = MathUtils.clamp((int) green, 0, 255);
            int packedGreen = MathUtils.clamp((int) blue, 0, 255);
            output[pixel] = ColorUtil.packArgbChannels(alpha, packedAlpha, packedRed, packedGreen);
        }

    }
}
