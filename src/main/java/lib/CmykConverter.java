/*
 * Converts between packed ARGB colours and CMYK percentages from 0 to 100. rgbToCmyk unpacks the
 * channels and fills the caller's four-element array with cyan, magenta, yellow and black;
 * cmykToRgb goes the other way and always returns alpha 255.
 */
package lib;

public class CmykConverter extends ImageOps {

    CmykConverter() {
    }

    private static int[] rgbToCmykInto(int r, int g, int b, int[] out) {
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float k;

        Float[] channels = {rf, gf, bf};
        Float max = channels[0];
        for (int i = 0; i < 3; i++) {
            if (channels[i].compareTo(max) > 0) {
                max = channels[i];
            }
        }
        float c = max;

        // k is one minus the largest normalised channel, so pure red (255,0,0) gives k 0 and then
        // (0,100,100,0). For black, 1 - k is zero, the 0/0 results are NaN, and Math.round turns
        // NaN into 0, giving (0,0,0,100).
        k = 1 - c;
        c = (1 - rf - k) / (1 - k);
        rf = (1 - gf - k) / (1 - k);
        gf = (1 - bf - k) / (1 - k);

        out[0] = Math.round(c * 100);
        out[1] = Math.round(rf * 100);
        out[2] = Math.round(gf * 100);
        out[3] = Math.round(k * 100);

        return out;
    }

    public static int[] rgbToCmyk(int argb, int[] out) {
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;

        return rgbToCmykInto(r, g, b, out);
    }

    public static int cmykToRgb(int c, int m, int y, int k) {
        float kf = k / 100f;

        int a = 255;
        // Each channel is 255 scaled by its own remaining fraction and by the black remainder;
        // (0,100,100,0) gives (255,0,0).
        int r = Math.round(255 * (1 - c / 100f) * (1 - kf));
        int g = Math.round(255 * (1 - m / 100f) * (1 - kf));
        int b = Math.round(255 * (1 - y / 100f) * (1 - kf));

        return ColorRange.packArgbChannels(a, r, g, b);
    }
}
