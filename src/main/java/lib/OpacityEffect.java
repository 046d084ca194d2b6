/*
 * Declares an opacity percentage and an on/off flag shared by subclasses such as AlphaBlendEffect.
 * It accepts only layer types 118 and 105.
 */
package lib;

public class OpacityEffect extends Effect
{ 
  /**
   *  Percentage.
   */
  @ParamId(id=10001232, tip=10001233)
  @ParamRange(step=1, min=0, max=100)
  public int amount = 40;

  /**
   * Defaults to off; AlphaBlendEffect uses it to turn on its cached-layer drawing.
   */
  @ParamId(id=10001234, tip=10001235)
  public boolean enabled = false;


  @Override
  public final int getEffectId() {
    return 10001230;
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

}
