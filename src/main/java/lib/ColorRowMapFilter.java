package lib;

public class ColorRowMapFilter extends ColorRangeFilter {

  private void remapRows(int[] pixels, int width, int x, int y, int segLen, int numRows)
  {
      Canvas2 handler = new ColorRemapRow(this, width, x, segLen, pixels);
      Concurrency.runParallel(y, y + numRows, handler);
  }

  @Override
  public final PictureLoader render(long time, PictureLoader img, int border, int reps,
      int[] bounds) {
    int[] pixels = img.copyPixels(null, true);

    if (bounds == null) {
      this.remapRows(pixels, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

    }
    else {
      this.remapRows(pixels, img.getWidth(), border, reps, bounds[8], bounds[9]);
    }

    if (!img.hasAlpha()) {
      img.fromPixels(pixels);
    }

    return img;
  }
}
