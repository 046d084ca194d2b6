/*
 * Holds the settings of one effect as annotated public fields: a radius from 1 to 200, a pass
 * count of at least 2, a type taken from BlurTypeConstants, and a region given by origin and size.
 */
package lib;

public class BlurSettings extends Effect {

  @ParamId(id = 10001092, altId = 10001093)
  @ParamRange(step = 1, min = 1, max = 200)
  public int radius = 6;
  @ParamId(id = 10001094, altId = 10001095)
  @ParamRange(step = 1, min = 2)
  public int passes = 2;
  @ParamId(id = 1216)
  @Options(value=BlurTypeConstants.class)
  public int blurType = 0;
  @ParamId(id = 10000152)
  @ParamRange(step = 1, min = 0)
  public int regionX = 0;
  @ParamId(id = 10000153)
  @ParamRange(step = 1, min = 0)
  public int regionY = 0;
  @ParamId(id = 10000154)
  @ParamRange(step = 1, min = 0)
  public int regionWidth = 0;
  @ParamId(id = 10000155)
  @ParamRange(step = 1, min = 0)
  public int regionHeight = 0;

  @Override
  public final int getEffectId() {
    return 10001090;
  }

  @Override
  public final boolean supports(int mode, Layer comp) {
    // Only modes 118 and 105 return true, and the layer argument is never read.
    switch (mode) {
      case 118:
      case 105: {
        return true;
      }

      default: {
        return false;
      }
    }
  }
}
