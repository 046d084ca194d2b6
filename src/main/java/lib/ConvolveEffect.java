/*
 * Applies the parsed kernel with its per-channel scale and offset to a picture. The kernel is only
 * set by KernelParser.applyValues, so that method must run before render.
 */
package lib;

public class ConvolveEffect extends KernelParser
{

  @Override
  public final PictureLoader render(long time, PictureLoader film, int x, int y, int[] area)
  {
    return area == null
      ? ImageOps2.transformSamples(kernel, scaleR, scaleG, scaleB, offsetR, offsetG, offsetB,
                                           film, 0, 0, film.getRemaining(), film.getFlags())
      : ImageOps2.transformSamples(kernel, scaleR, scaleG, scaleB, offsetR, offsetG, offsetB,
                                           film, x, y, area[8], area[9]);
  }

}
