/*
 * Checks the level count when parameters are applied, then quantizes a picture's pixels with the
 * chosen algorithm and level count.
 */
package lib;

public class PosterizeEffect extends QuantizeParams
{
 
  
  @Override
  public final void applyValues(Container container, Layer lay,
                                ActionDispatcher disp, boolean ensureValues)
  {
    super.applyValues(container, lay, disp, ensureValues);
    // Only 2 to 256 inclusive pass, so 1 or 300 throws with the levels label as its message.
    if (levels >= 2)
      if (levels <= 256)
        return;
    throw new IllegalArgumentException(disp.resources
                                           .getString(10000132, null));
  }
  

  @Override
  public final PictureLoader render(long n, PictureLoader preview, int l, int top, int[] area)
  {
    int[] h = preview.copyPixels(null, true);

    if (area == null)
      ColorRange.quantize(h, 0, h.length,
                            algorithm, levels, h);
    else
    {
      // The time parameter is reused as the start index. With stride 100, l=10, top=5 and
      // area[9]=20, the range runs from 510 to 2510, which covers whole rows starting at column l.
      n = top * preview.getRemaining() + l;
      ColorRange.quantize(h, (int)n, (int)n + area[9] * preview.getRemaining(),
                            algorithm, levels, h);
    }
    // The quantized copy is written back only when the picture has no alpha; otherwise it is
    // discarded.
    if (!preview.hasAlpha())
      preview.fromPixels(h);
    return preview;
  }

}
