/*
 * Declares the quantize parameters: a level count that defaults to 3 and an algorithm chosen from
 * ColorOpIds that defaults to grayscale. It accepts only layer types 118 and 105.
 */
package lib;

public class QuantizeParams extends Effect
{
  @ParamId(id=10000132, tip=10000133) 
  public  int levels;

  @Slot(value=10000133)
  @ParamId(id=1216)
  @Options(value=ColorOpIds.class)
  public  int algorithm;
  
  public QuantizeParams()
  {
    algorithm = ColorOpIds.grayscale;
    levels = 3;
  }

  @Override
  public final boolean supports(int type, Layer layer) {
    switch (type) {
      case 118:
      case 105:
        return true;
    }
    return false;
  }

  @Override
  public final int getEffectId()
  {
    return 10000130;
  }

}
