/*
 * Copies a picture's pixels, runs one morphology pass chosen by style, paints borders, and writes
 * the pixels back when the picture has no alpha. The colours, offset, radius, style, line width
 * and sizes are inherited fields.
 */
package lib;

public class MorphologyEffect extends HexColorFieldHandler
{
  
  private void applyMorphology(int[] io, int stride, int x, int y, int wid, int height)
  {
    // prepare runs before the style-specific step, and paintBorders runs after it; the style step
    // uses offset for both axes and radius for all four sides.
    RegionBorders.prepare(io, stride, x, y, wid, height,
                        primaryColor, secondaryColor, offset);

    switch (style)
    {
      case 0:
        RegionBorders.dilate(io, stride, x, y, wid, height,
                           offset, offset, radius, radius, radius, radius);
        break;
      case 1:
        RegionBorders.erode(io, stride, x, y, wid, height,
                          offset, offset, radius, radius, radius, radius);
        break;
      case 2:
        RegionBorders.eraseBorders(io, stride, x, y, wid, height,
                          offset, offset, radius, radius, radius, radius);
        break;

      // Any style other than 0, 1 or 2 throws, with the style number as the message.
      default:
        throw new IllegalArgumentException(String.valueOf(style));
    }

    RegionBorders.paintBorders(io, stride, x, y, wid, height, offset, lineWidth,
      lineWidth, lineWidth, lineWidth, cellSize, maxSize);

  }
  
  @Override
  public final PictureLoader render(long n, PictureLoader orig, int l, int top, int[] area)
  {
    int[] h = orig.copyPixels(null, true);

    // The row stride is always orig.getRemaining(); area[8] and area[9] are passed as the width
    // and height of the region starting at l, top.
    if (area == null)
      applyMorphology(h, orig.getRemaining(), 0, 0, orig.getRemaining(), orig.getFlags());
    else
      applyMorphology(h, orig.getRemaining(), l, top, area[8], area[9]);

    // When the picture has alpha the modified copy is discarded, so the returned picture is
    // unchanged.
    if (!orig.hasAlpha())
      orig.fromPixels(h);
    return orig;
  }
}
