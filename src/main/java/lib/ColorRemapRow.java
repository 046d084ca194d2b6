/*
 * Remaps hues one row at a time as a ChainedListener whose event index is the row number. Each
 * pixel is rewritten in place in the shared array. The owner's current first range is the source
 * and its second range is the target, read again for every pixel.
 */
package lib;

final class ColorRemapRow implements ChainedListener {

  private ColorRowMapFilter owner;
  private final int stride;
  private final int offset;
  private final int count;
  private final int[] pixels;

  ColorRemapRow(ColorRowMapFilter owner, int stride, int offset, int count, int[] pixels)
  {
      this.owner = owner;
      this.stride = stride;
      this.offset = offset;
      this.count = count;
      this.pixels = pixels;
  }

  @Override
  public final void onEvent(int i, Object suppressed, Object source)
  {
    // For example, with stride 100, offset 10 and count 5, row 3 updates indices 310 to 314.
    int index = i * stride + offset;
    int end = index + count;

    while (index < end)
    {
       pixels[ index] = remapChannels(pixels[index], owner.firstStart, owner.firstEnd, owner.secondStart, owner.secondEnd);

       ++index;
    }
  }

  // Moves a hue lying inside the source range to the same relative place in the target range;
  // greyish, dark or out-of-range pixels are kept.
  private static int remapChannels(int pixel, int sourceStart, int sourceEnd, int targetStart, int targetEnd)
  {
    if (pixel == 0) {
      return 0;
    }
    int blue = pixel & 0xff;
    int green = pixel >>> 8 & 0xff;
    int red = pixel >>> 16 & 0xff;
    float[] hsb;
    float ratio;
    if (!((hsb = ColorRange.rgbToHsb(red, green, blue, null))[1] < 0.1F) && !(hsb[2] < 0.1F)) {
      float fromStart = hsb[0] - sourceStart;
      float toEnd = sourceEnd - hsb[0];
      // For example, with source 100 to 200 and a hue value of 150, the ratio is 50 / (50 + 50) =
      // 0.5, so a target of 0 to 60 gives hue 30.
      ratio = fromStart >= 0.0F && toEnd >= 0.0F ? fromStart / (fromStart + toEnd) : -1.0F;
    } else {
      ratio = -1.0F;
    }
    float[] original;
    // The top alpha byte of the input pixel is kept. Saturation and brightness come from a second
    // conversion of the packed pixel.
    return ratio < 0.0F ? pixel
        : ColorRange.hsbToRgbWithAlpha(targetStart + (targetEnd - targetStart) * ratio,
            (original = ColorRange.packedToHsb(pixel, (float[]) null))[1], original[2],
            pixel & ~0xffffff);
  }
}
