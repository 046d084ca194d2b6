package lib;

/**
 * The last class of the colour-maths chain: sees every static of {@link ImageEffects} and the classes below it.
 */
public class ColorRange extends ImageEffects {

    ColorRange() {
    }

    /** @return the pixel with its alpha multiplied by alpha / 255 */
    public static int scaleAlpha(int alpha, int pixel) {
        return ((pixel >>> 24) * alpha / 255) << 24 | pixel & 0xFFFFFF;
    }

    /**
     * Posterizes source[from..to) to grey levels and writes the result to target[from..to).
     * @param mode the luminance algorithm
     * @param levels the number of grey levels
     */
    public static int[] quantize(int[] source, int from, int to, int mode, int levels, int[] target) {
        int[] part = posterize(source, from, to - from, mode, levels, from == 0 ? target : new int[to - from]);
        if (part != target) {
            System.arraycopy(part, 0, target, from, to - from);
        }
        return target;
    }

    /** @return whether drawing option {@code option} is on; option 0 numbers the channels of a waveform (setting app.waveform_channel_numbers) */
    public static boolean isEnabled(int option) {
        return option == 0 && ((Boolean) ConfigStore.getOrDefault("app", "waveform_channel_numbers", Boolean.FALSE)).booleanValue();
    }

    /** @return whether the style colour is the "unset / inherit" marker 0x123456 */
    public static boolean isUnset(int color) {
        return color == 0x123456;
    }

    /** @return whether the colour shows: its alpha is not 0 */
    public static boolean hasValue(int color) {
        return (color >>> 24) != 0;
    }

    /** @return whether the colour is dark: its luminance is below the middle */
    public static boolean isDark(int color) {
        return (((color >>> 16) & 0xFF) * 299 + ((color >>> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000 < 128;
    }

    /** Blurs every channel of the pixels in place: {@code passes} box passes of radius rx across and ry down. */
    public static void blur(int[] pixels, int stride, int width, int height, int rx, int ry, int passes) {
        filterChannels(pixels, stride, width, height, rx, ry, passes, false);
    }

    /** Grows every channel of the pixels in place (the largest value around): {@code passes} passes of radius rx across and ry down. */
    public static void dilate(int[] pixels, int stride, int width, int height, int rx, int ry, int passes) {
        filterChannels(pixels, stride, width, height, rx, ry, passes, true);
    }

    private static void filterChannels(int[] pixels, int stride, int width, int height, int rx, int ry, int passes, boolean max) {
        int[] line = new int[MathUtils.max(width, height)];
        for (int pass = 0; pass < passes; pass++) {
            for (int y = 0; y < height; y++) {
                filterLine(pixels, y * stride, 1, width, rx, max, line);
            }
            for (int x = 0; x < width; x++) {
                filterLine(pixels, x, stride, height, ry, max, line);
            }
        }
    }

    private static void filterLine(int[] pixels, int start, int step, int count, int radius, boolean max, int[] line) {
        for (int i = 0; i < count; i++) {
            line[i] = pixels[start + i * step];
        }
        for (int i = 0; i < count; i++) {
            int from = MathUtils.max(0, i - radius), to = MathUtils.min(count - 1, i + radius);
            int result = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int value = 0;
                for (int j = from; j <= to; j++) {
                    int c = (line[j] >>> shift) & 0xFF;
                    value = max ? MathUtils.max(value, c) : value + c;
                }
                result |= (max ? value : value / (to - from + 1)) << shift;
            }
            pixels[start + i * step] = result;
        }
    }

    /** Raises each channel of the first n pixels to at least that channel of the tint, into target. */
    public static int[] apply(int[] source, int n, int tint, int[] target) {
        if (target != source) {
            System.arraycopy(source, 0, target, 0, n);
        }
        Concurrency.runParallel(0, 1, new ChannelTintOp(n, n, target, tint >>> 16 & 255, tint >>> 8 & 255, tint & 255));
        return target;
    }
}
