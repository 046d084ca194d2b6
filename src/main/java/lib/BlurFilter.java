/*
 * Blurs or glows a rectangle of an image's pixels according to the inherited settings fields, then
 * stores the result into the image. render first works out the region size, then copies the pixels
 * and dispatches on blurType to one of four routines in ImageEffects or ColorRange. Finally it
 * writes the pixels back unless the image reports alpha.
 */
package lib;

public class BlurFilter extends BlurSettings {

  /**
   * Built once per filter and handed to both glow cases, so its state carries over from one render
   * call to the next.
   */
  private final RandomSource random = new RandomSource((byte) 0);

  @Override
  public final PictureLoader render(long time, PictureLoader img, int border, int reps,
      int[] bounds) {
    int orig_width = img.getRemaining();
    int regionWidth = this.regionWidth;
    int regionHeight = this.regionHeight;

    // A zero regionWidth means the region runs to the right edge: with regionX 100 and a
    // getRemaining() of 640 the width is 540; a bounds array supplies the edge at index 8 instead.
    if (this.regionWidth == 0) {
      if (bounds == null) {
        regionWidth = orig_width - this.regionX;

      }
      else {
        regionWidth = bounds[8] - this.regionX;
      }
    }

    // Same rule for height, using getFlags() or bounds[9] as the bottom edge.
    if (this.regionHeight == 0) {
      if (bounds == null) {
        regionHeight = img.getFlags() - this.regionY;

      }
      else {
        regionHeight = bounds[9] - this.regionY;
      }
    }

    int[] pixels = img.copyPixels(null, true);
    switch (blurType) {

      case 3: {
        int width = orig_width;
        int x = this.regionX;
        int y = this.regionY;
        int orig_height = regionWidth;
        int height = regionHeight;
        int small_size;
        // One pass or fewer, including zero or negative, blurs the full region directly at the
        // full radius.
        if (this.passes <= 1) {
          ImageEffects.boxBlur(pixels, width, x, y, orig_height, height, this.radius);

        } else {
          // blur a reduced copy of the region, then scale it back
          small_size = orig_height / this.passes;
          // Integer division truncates: a 300x200 region with passes 3 gives a 100x66 copy, and
          // radius 9 becomes 3. small_size is derived from orig_height, which holds the region
          // width here.
          int small_height = height / this.passes;
          int[] small = new int[small_size * small_height];
          ImageEffects.scaleNearest(pixels, width, x, y,
              orig_height, height, small, small_size, 0, 0,
              small_size, small_height);
          ImageEffects.boxBlur(small, small_size, 0, 0,
              small_size, small_height, this.radius / this.passes);
          ImageEffects.scaleNearest(small,
              small_size, 0, 0, small_size, small_height,
              pixels, orig_width, x, y, orig_height, height);
        }
        break;
      }
      case 2: {
        int height = orig_width;
        int x = this.regionX;
        int y = this.regionY;
        int orig_height = regionWidth;
        int width = regionHeight;
        // The same array is passed as source and destination.
        ImageEffects.applyGlow(pixels, height,
            img.getChannels() > 0, x, y, orig_height, width, 1, 2, 2,
            random, pixels);
        break;
      }

      case 1: {
        // The radius is raised to at least 3, so radius 1 runs as 3.
        ColorRange.applyGlow(pixels, orig_width,
            img.getChannels() > 0, this.regionX, this.regionY, regionWidth, regionHeight, 2,
            Math.max(3, this.radius), this.passes, random, pixels);
        break;
      }

      case 0: {
        ColorRange.boxBlur(pixels, orig_width, this.regionX, this.regionY,
            regionWidth, regionHeight, this.radius);
        break;
      }

      default:
        throw new IllegalArgumentException(String.valueOf(this.blurType));
    }

    // When hasAlpha is true, the processed pixels are not passed to fromPixels.
    if (!img.hasAlpha()) {
      img.fromPixels(pixels);
    }

    return img;
  }
}
