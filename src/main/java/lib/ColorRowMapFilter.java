/*
 * Runs ColorRemapRow on a copy of the picture's pixels, spreading rows through
 * Concurrency.runParallel. It covers the whole picture when bounds is null, and otherwise the area
 * starting at column border and row reps, bounds[8] wide and bounds[9] rows tall. The pixels are
 * written back only when the picture reports no alpha.
 */
package lib;

public class ColorRowMapFilter extends ColorRangeFilter {

  private void remapRows(int[] pixels, int width, int x, int y, int segLen, int numRows)
  {
      ChainedListener handler = new ColorRemapRow(this, width, x, segLen, pixels);
      Concurrency.runParallel(y, y + numRows, handler);
  }

  @Override
  public final PictureLoader render(long time, PictureLoader img, int border, int reps,
      int[] bounds) {
    int[] pixels = img.copyPixels(null, true);

    if (bounds == null) {
      this.remapRows(pixels, img.getRemaining(), 0, 0, img.getRemaining(), img.getFlags());

    }
    else {
      this.remapRows(pixels, img.getRemaining(), border, reps, bounds[8], bounds[9]);
    }

    if (!img.hasAlpha()) {
      img.fromPixels(pixels);
    }

    return img;
  }
}
