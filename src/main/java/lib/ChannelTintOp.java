/*
 * Raises each colour channel of every non-transparent pixel in one row to at least a fixed floor,
 * writing back into the same array. onEvent takes a row number and walks that row's width pixels
 * from right to left.
 */
package lib;

final class ChannelTintOp implements ChainedListener {
    private final int stride;
    private final int width;
    private final int[] pixels;
    private final int redLevel;
    private final int greenLevel;
    private final int blueLevel;

    ChannelTintOp(int stride, int width, int[] pixels, int redLevel, int greenLevel, int blueLevel) {
        this.stride = stride;
        this.width = width;
        this.pixels = pixels;
        this.redLevel = redLevel;
        this.greenLevel = greenLevel;
        this.blueLevel = blueLevel;
    }

    @Override
    public final void onEvent(int row, Object arg1, Object arg2) {
        int offset = row * this.stride;
        int end = offset + this.width;

        while (--end >= offset) {
            int pixel = this.pixels[end];

            int alpha = (pixel & ~0xFFFFFF) >>> 24;

            // Fully transparent pixels are left exactly as they are, colour bits included.
            if (alpha != 0) {
                int red = pixel >>> 16 & 0xFF;
                int green = pixel >>> 8 & 0xFF;
                int blue = pixel & 0xFF;

                // Taking the larger value can only brighten: with redLevel 100, a red of 40
                // becomes 100 and a red of 180 stays 180.
                red = MathUtils.max(this.redLevel, red);
                green = MathUtils.max(this.greenLevel, green);
                blue = MathUtils.max(this.blueLevel, blue);

                this.pixels[end] = ColorRange.packArgbChannels(MathUtils.max(0, alpha), red, green, blue);
            }
        }
    }
}
