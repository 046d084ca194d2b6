/*
 * Turns one pixel, chosen by index plus offset in source, into a grey pixel at the same index in
 * target, keeping its alpha. The grey level comes from ImageOps.luminance under mode and is then
 * reduced through levels.
 */
package lib;

final class PosterizeRowTask implements ChainedListener {
    private final int[] source;
    private final int offset;
    private final int mode;
    private final int levels;
    private final int[] target;

    PosterizeRowTask(int[] source, int offset, int mode, int levels, int[] target) {
        this.source = source;
        this.offset = offset;
        this.mode = mode;
        this.levels = levels;
        this.target = target;
    }

    @Override
    public final void onEvent(int index, Object p0, Object p1) {
        int pixel = this.source[index + this.offset];
        int alpha = (pixel & -16777216) >>> 24;
        int red = pixel >>> 16 & 255;
        int green = pixel >>> 8 & 255;
        int blue = pixel & 255;
        int gray = ImageOps.luminance(red, green, blue, this.mode);
        // Integer division truncates, and a levels value of 0 throws ArithmeticException.
        gray = ImageOps.scaleClamped(gray / this.levels, this.levels);
        this.target[index] = ImageOps.packArgbChannels(alpha, gray, gray, gray);
    }
}
