/*
 * Static helpers for packed 32-bit ARGB ints, with alpha in the top byte and red, green and blue
 * below it. They cover alpha tests and updates, channel range tests, a per-channel distance, and
 * packing from ints or signed bytes. The packing methods all build on packRgb, and the byte
 * variants mask each byte to 0..255 first.
 */
package lib;

// Color utility methods for pixel manipulation and color matching
public class ColorUtil {
    ColorUtil() {}

    public static boolean isTransparent(int rgb) {
        return (rgb & 0xFF000000) == 0;
    }

    /**
     * Any non-zero alpha counts, so a pixel with alpha 1 is opaque here.
     */
    public static boolean isOpaque(int rgb) {
        return (rgb & 0xFF000000) != 0;
    }

    // Only lowers the alpha; pixels already below it stay unchanged
    public static void setAlpha(int[] pixels, int index, int alpha) {
        if (((pixels[index] & 0xFF000000) >>> 24) < alpha) {
            return;
        }

        pixels[index] = pixels[index] & 0xFFFFFF | (alpha << 24);
    }

    public static boolean isInColorBox(int red, int green, int blue, int redLower, int greenLower,
            int blueLower, int redUpper, int greenUpper, int blueUpper, boolean refine) {
        // Bounds are inclusive. With refine, all three channels must be in range; without it, any
        // one channel in range is enough.
        if (refine) {
            return red >= redLower && red <= redUpper &&
                   green >= greenLower && green <= greenUpper &&
                   blue >= blueLower && blue <= blueUpper;
        } else {
            return (red >= redLower && red <= redUpper) ||
                   (green >= greenLower && green <= greenUpper) ||
                   (blue >= blueLower && blue <= blueUpper);
        }
    }

    public static boolean isArgbInColorBox(int rgb, int redLower, int greenLower, int blueLower,
            int redUpper, int greenUpper, int blueUpper) {
        return isInColorBox((rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF,
                           redLower, greenLower, blueLower, redUpper, greenUpper, blueUpper, true);
    }

    /**
     * Returns the largest absolute channel difference. For example, (10, 20, 30) against (15, 5,
     * 30) gives 5, 15 and 0, so it returns 15.
     */
    public static int clampedDifference(int red, int green, int blue, int redUpper, int greenUpper, int blueUpper) {
        int redDelta = MathUtils.abs(redUpper - red);
        int greenDelta = MathUtils.abs(greenUpper - green);
        int blueDelta = MathUtils.abs(blueUpper - blue);
        return MathUtils.max(redDelta, greenDelta, blueDelta);
    }

    /**
     * Inputs are expected in 0..255; they are shifted and OR-ed without masking.
     */
    public static int packRgb(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Masking turns a negative byte such as -1 into 255 before packing, and the result is fully
     * opaque.
     */
    public static int packRgbBytes(byte red, byte green, byte blue) {
        return packOpaqueRgb(0xFF & red, 0xFF & green, 0xFF & blue);
    }

    public static int packOpaqueRgb(int red, int green, int blue) {
        return 0xFF000000 | packRgb(red, green, blue);
    }

    public static int withAlpha(int alpha, int rgb) {
        return 0xFFFFFF & rgb | alpha << 24;
    }

    public static int packArgbBytes(byte alpha, byte red, byte green, byte blue) {
        return packArgbChannels(0xFF & alpha, 0xFF & red, 0xFF & green, 0xFF & blue);
    }

    public static int packArgbChannels(int alpha, int red, int green, int blue) {
        return alpha << 24 | packRgb(red, green, blue);
    }
}
