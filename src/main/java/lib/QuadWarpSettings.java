/*
 * Holds a mode from WarpModeConstants and four corner points, whose coordinates have no bounds and
 * start at 0. Modes 118 and 105 are supported.
 */
package lib;

public class QuadWarpSettings extends Effect {

  @ParamId(id = 1216)
  @Options(value=WarpModeConstants.class)
  public int mode = 0;
  /**
   * The points are not in corner order: PerspectiveWarpFilter sends the top right corner to point
   * 3 and the bottom left to point 2.
   */
  @ParamId(id = 10001272)
  @ParamRange(step = 1)
  public int x1 = 0;
  @ParamId(id = 10001273)
  @ParamRange(step = 1)
  public int y1 = 0;
  @ParamId(id = 10001274)
  @ParamRange(step = 1)
  public int x2 = 0;
  @ParamId(id = 10001275)
  @ParamRange(step = 1)
  public int y2 = 0;
  @ParamId(id = 10001276)
  @ParamRange(step = 1)
  public int x3 = 0;
  @ParamId(id = 10001277)
  @ParamRange(step = 1)
  public int y3 = 0;
  @ParamId(id = 10001278)
  @ParamRange(step = 1)
  public int x4 = 0;
  @ParamId(id = 10001279)
  @ParamRange(step = 1)
  public int y4 = 0;

  @Override
  public final int getEffectId() {
    return 10001270;
  }

  @Override
  public final boolean supports(int mode, Layer comp) {
    switch (mode) {
      case 118:
      case 105:
        return true;

      default:
        return false;
    }
  }
}
