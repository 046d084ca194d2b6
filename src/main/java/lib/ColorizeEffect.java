/*
 * Blends the two inherited colours into the picture, over the whole image or over the given area,
 * using size and spacing.
 */
package lib;

public class ColorizeEffect extends ColorPairSerializer
{
  
  @Override
  public final PictureLoader render(long time, PictureLoader p, int l, int top, int[] area)
  {
    return area == null
    ? ImageOps2.blendPixels(p, 0, 0, p.getRemaining(),
                                     p.getFlags(), firstColor, secondColor, size, spacing)
    : ImageOps2.blendPixels(p, l, top, area[8], area[9],
                                     firstColor, secondColor, size, spacing);
  }

}
