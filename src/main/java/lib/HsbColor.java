/*
 * Converts between RGB channels and hue, saturation and brightness. rgbToHsb gives hue in degrees
 * with saturation and brightness in 0..1. hsbToRgbWithAlpha goes the other way by picking one of
 * six hue sectors and ORs caller-supplied alpha bits into the packed result. The other methods
 * unpack channels or fix the alpha and rescale percentages before delegating.
 */
package lib;

// Conversions between RGB and HSB color values
public class HsbColor extends CmykConverter {
    HsbColor() {}

    public static float[] rgbToHsb(int red, int green, int blue, float[] hsbVals) {
        // A null array is replaced by a new 3-element one; a supplied array is filled and
        // returned.
        if (hsbVals == null) {
            hsbVals = new float[3];
        }

        float hue;
        int cMax = MathUtils.max(red, green, blue);
        int cMin = MathUtils.min(red, green, blue);
        float brightness = cMax / 255.0F;
        float saturation;
        // Black (cMax 0) gets saturation 0, which also forces hue 0 and avoids a division by zero.
        if (cMax != 0) {
            saturation = (float) (cMax - cMin) / (float) cMax;
        } else {
            saturation = 0.0F;
        }

        if (saturation == 0.0F) {
            hue = 0.0F;
        } else {
            float deltaRedMax = (float) (cMax - red) / (float) (cMax - cMin);
            float deltaGreenMax = (float) (cMax - green) / (float) (cMax - cMin);
            float deltaBlueMax = (float) (cMax - blue) / (float) (cMax - cMin);
            // Red wins ties for the maximum, then green. For example, (255, 0, 128) gives
            // deltaBlueMax about 0.498 and deltaGreenMax 1, so hue is -0.502. That becomes -0.0837
            // after dividing by 6 and 0.916 after wrapping, about 330 degrees.
            if (red == cMax) {
                hue = deltaBlueMax - deltaGreenMax;
            } else if (green == cMax) {
                hue = 2.0F + deltaRedMax - deltaBlueMax;
            } else {
                hue = 4.0F + deltaGreenMax - deltaRedMax;
            }

            hue = hue / 6.0F;
            if (hue < 0.0F) {
                ++hue;
            }
        }

        // Pure green (0, 255, 0) gives 2 + 1 - 1 = 2, and 2 / 6 * 360 = 120.
        hsbVals[0] = 360.0F * hue;
        hsbVals[1] = saturation;
        hsbVals[2] = brightness;
        return hsbVals;
    }

    public static float[] packedToHsb(int rgb, float[] hsbVals) {
        return rgbToHsb((rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF, hsbVals);
    }

    public static int maxChannel(int rgb) {
        return MathUtils.max((rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF);
    }

    // alpha holds the alpha bits that are OR-ed into the packed result
    public static int hsbToRgbWithAlpha(float hue, float saturation, float brightness, int alpha) {
        int red, green, blue;
        if (saturation > 1.0F) {
            throw new IllegalArgumentException(String.valueOf(saturation));
        } else if (brightness > 1.0F) {
            throw new IllegalArgumentException(String.valueOf(brightness));
        } else if (saturation == 0.0F) {
            // For gray, every channel is brightness scaled to 0..255, rounded by adding 0.5.
            red = green = blue = (int) (brightness * 255.0F + 0.5F);
        } else {
            // Hue is wrapped into one turn and scaled to 0..6; the integer part picks the sector
            // and fraction gives the position within it. For example, hue 120 with saturation 1
            // and brightness 1 gives 2.0 with fraction 0. Case 2 then yields red 0, green 255 and
            // blue 0.
            float wrappedHue = (hue / 360.0F - (float) Math.floor(hue / 360.0F)) * 6.0F;
            float fraction = wrappedHue - (float) Math.floor(wrappedHue);
            float minComponent = brightness * (1.0F - saturation);
            float midComponent = brightness * (1.0F - saturation * fraction);
            float maxComponent = brightness * (1.0F - saturation * (1.0F - fraction));

            switch ((int) wrappedHue) {
                case 0:
                    red = (int) (brightness * 255.0F + 0.5F);
                    green = (int) (maxComponent * 255.0F + 0.5F);
                    blue = (int) (minComponent * 255.0F + 0.5F);
                    break;
                case 1:
                    red = (int) (midComponent * 255.0F + 0.5F);
                    green = (int) (brightness * 255.0F + 0.5F);
                    blue = (int) (minComponent * 255.0F + 0.5F);
                    break;
                case 2:
                    red = (int) (minComponent * 255.0F + 0.5F);
                    green = (int) (brightness * 255.0F + 0.5F);
                    blue = (int) (maxComponent * 255.0F + 0.5F);
                    break;
                case 3:
                    red = (int) (minComponent * 255.0F + 0.5F);
                    green = (int) (midComponent * 255.0F + 0.5F);
                    blue = (int) (brightness * 255.0F + 0.5F);
                    break;
                case 4:
                    red = (int) (maxComponent * 255.0F + 0.5F);
                    green = (int) (minComponent * 255.0F + 0.5F);
                    blue = (int) (brightness * 255.0F + 0.5F);
                    break;
                case 5:
                    red = (int) (brightness * 255.0F + 0.5F);
                    green = (int) (minComponent * 255.0F + 0.5F);
                    blue = (int) (midComponent * 255.0F + 0.5F);
                    break;
                // A sector index outside 0..5 leaves all three channels at 0.
                default:
                    red = 0;
                    green = 0;
                    blue = 0;
            }
        }

        // alpha is OR-ed as given, so it must already sit in the top byte.
        return alpha | ColorUtil.packRgb(red, green, blue);
    }

    public static int hsbToRgb(float hue, float saturation, float value) {
        // -16777216 has all eight alpha bits set, so the result is opaque.
        return hsbToRgbWithAlpha(hue, saturation, value, -16777216);
    }

    public static int hsbPercentToRgb(float hue, float saturation, float value) {
        // Percentages are divided by 100, so 50 becomes 0.5, and anything above 100 exceeds 1 and
        // is rejected.
        return hsbToRgb(hue, saturation / 100.0F, value / 100.0F);
    }
}
