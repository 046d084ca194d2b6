/*
 * Collects a list of 2D points for an image-mask effect and thins it to a target size.
 * addProperties puts a time editor showing pointCount into grid cell (1,4), and applyValues reads
 * that same cell back, so both rely on that position. applyValues then fills points from one of
 * three sources chosen by mode: random positions inside the image, comma-separated pairs read from
 * the mask file, or the border of the mask picture's dominant value. Each of these paths ends in
 * reducePoints, which also sets ratio.
 */
package lib;

public abstract class PointSampleEffect extends ImageMaskEffect
{

  /**
   * Starts with an empty point list and a zero ratio until applyValues runs.
   */
  public PointSampleEffect() {
    points = new ObjectList();
    ratio = 0;
  }

  @Slot(value=1)
  public ObjectList  points;

  @Slot(value=2)
  public double      ratio;
  





  

  // Thins the point list down to pointCount / sampleSize entries, always keeping the last point.
  private void reducePoints()
  {
    // Target count; for example, pointCount 100 with sampleSize 10 gives 10.
    int n = pointCount / sampleSize;
    if (points.size() > n)
    {
      int step, q = 0;
      Object last;
      ObjectList src = points, pool;
      if (n == 0)
        src.clear();
      else if (n == 1)
      {
        last = src.current();
        src.clear().add(last);
      }
      else
      {
        // Keeps n - 1 evenly spaced points from index 0 and leaves room for current() at the end;
        // with 25 points and n = 10, step is 25 / 9 = 2, so indexes 0, 2, ..., 16 are kept, making
        // 10 with the final one.
        pool = new ObjectList(--n);
        step = src.size() / n;
        do
          pool.add(src.get(q++ * step));
        while (--n != 0);
        last = src.current();
        src.clear();
        src.addAll(pool);
        src.add(last);
      }
      src.trim();
    }
    // Runs even when no thinning happened, so ratio follows the final list size; the 10 kept
    // points above give 100 / 10 = 10.
    ratio = (double)pointCount / points.size();
  }

  

  @Override
  public final void addProperties(StringTable table, FocusContainer layout,
                                  GridLayout grid, Layer layer, ActionDispatcher dispatch)
  {
    super.addProperties(table, layout, grid, layer, dispatch);

    // Replaces the inherited control at cell (1,4); applyValues casts that same cell back to
    // TimeEditor.
    layout.remove(grid.getItem(1, 4));
    TimeEditor ed = new TimeEditor(null, null);
    String key = table.getString(10001171, null);
    ed.setAllText(key);
    ed.setTime(pointCount, false);
    layout.add(grid.setItem(1, 4, ed), -1);
  }

  @Override
  public final void applyValues(Container container, Layer layer,
                                ActionDispatcher dispatch, boolean ignoreInvalid)
  {
    super.applyValues(container, layer, dispatch, ignoreInvalid);

    // Must follow super.applyValues and come before the sampling below, which divides this value
    // by sampleSize.
    pointCount = (int)((TimeEditor)((GridLayout)container.layout)
                                                        .getItem(1, 4)).parseTime();

    points.clear();
    int w, h, n;
    switch (mode)
    {
      case TransformMode.normal:
      {
        int x;
        n = dispatch.fileOps.width;
        x = dispatch.fileOps.height;
        // Random coordinates are bounded by width - 1 and height - 1.
        w = n - 1;
        h = x - 1;

        RandomSource rnd = new RandomSource();
        // Produces exactly the target count, so the reducePoints call below only updates ratio.
        n = pointCount / sampleSize;
        while (--n >= 0 )
          this.points.add(new Point2(rnd.nextBounded(w), rnd.nextBounded(h)));

        reducePoints();
        return;
      }
      case TransformMode.rotated90:
      {
        if (maskFile == null) return;
        String text = FileSelector.readTextWithCharset(maskFile, (String)null);
        String firstColons[], n1[];
        // Each whitespace-separated token must be an x,y pair; any other token throws with the
        // file path and that token.
        String[] sep = n1 = firstColons = text.trim().split("\\s+");
        int letter, h3;
        h3 = firstColons.length;
        for (letter = 0; letter < h3; letter++)
        {
          String lfsString = n1[letter];
          firstColons = lfsString.split(",");
          if (firstColons.length != 2)
            throw new IllegalArgumentException(maskFile.getAbsolutePath() + '\n' + lfsString);
          this.points.add(new Point2(Integer.parseInt(firstColons[0].trim()), Integer.parseInt(firstColons[1].trim())));
        }
        reducePoints();
        return;
      }
      default:
        if (maskFile == null) return;
        PictureLoader obj = PictureLoader.createFromFile(maskFile);
        long v = ImageOps2.findDominantValue(obj);
        // A negative result from findDominantValue is treated as failure.
        if (v < 0)
          throw new IllegalArgumentException(maskFile.toString());
        // Each mode picks two angles, held in h and n, for scanRotated; custom instead traces the
        // region path into points and returns early.
        switch (mode)
        {
          case TransformMode.rotated180:
            h = 270; n = 0;
            break;
          
          case TransformMode.rotated270:
            h = 270; n = 180;
            break;
          
          case TransformMode.mirrored:
            h = 90; n = 0;
            break;
          
          case TransformMode.mirroredRotated90:
            h = 90; n = 180;
            break;
          
          case TransformMode.mirroredRotated180:
            h = 0; n = 270;
            break;
          
          case TransformMode.mirroredRotated270:
            h = 0; n = 90;
            break;
            
          case TransformMode.tiled:
            h = 180; n = 270;
            break;
            
          case TransformMode.tiledRotated:
            h = 180; n = 90;
            break;

          case TransformMode.custom:
          {
            int[] pix = obj.copyPixels(null, true);
            int width = obj.getRemaining();
            h = RegionBorders.findPath(pix, width, width, obj.getFlags(), (int)v, points);
            // A negative code from findPath is passed on as the exception message.
            if (h < 0)
              throw new UnsupportedOperationException(String.valueOf(h));
            reducePoints();
            return;
          }

          // Unknown modes throw before any scanning.
          default:
            throw new IllegalArgumentException(String.valueOf(mode));
        }
        
        // Reached only by the eight modes that set an angle pair above.
        RegionBorders.scanRotated(points, h, n, obj.copyPixels(null, true), obj.getRemaining(), obj.getRemaining(),
                                  obj.getFlags(), (int)v);
        reducePoints();
    }
  }

}
