/*
 * Declares the parameters of an effect that takes two colours, a size and a spacing, with fixed
 * defaults set in the constructor. It accepts only layer types 118 and 105 and reports effect id
 * 10001250.
 */
package lib;

public class ColorPairParams extends Effect
{

  @Override
  public final boolean supports(int type, Layer layer) {
    switch (type) {
      case 118:
      case 105:
        return true;
    }
    return false;
  }

  public ColorPairParams()
  {
    firstColor = -16738048;
    secondColor = -7798904;
    size = 50;
    spacing = 10;
  }

  /**
   * The tip id is always the label id plus one, and ColorPairSerializer relies on this when it
   * builds tooltips.
   */
  @ParamId(id=10001052, tip=10001053)
  public int firstColor;

  @ParamId(id=10001054, tip=10001055)
  public int secondColor;

  @ParamId(id=10001252, tip=10001253)
  public int size;

  @ParamId(id=10001254, tip=10001255)
  public int spacing;


  @Override
  public final int getEffectId() {
    return 10001250;
  }

}
