/*
 * Declares four integer settings under fixed parameter ids: an offset of at least 0 on each axis,
 * and a width and height of at least 1. supports accepts modes 118 and 105, while supportsType
 * accepts 99 and 105.
 */
package lib;

public class OverlaySettings extends Effect {

  @ParamId(id = 10000102)
  @ParamRange(step = 1, min = 0)
  public int offsetX;
  @ParamId(id = 10000103)
  @ParamRange(step = 1, min = 0)
  public int offsetY;
  @ParamId(id = 10000104)
  @ParamRange(step = 1, min = 1)
  public int widthMode;
  @ParamId(id = 10000105)
  @ParamRange(step = 1, min = 1)
  public int heightMode;

  @Override
  public final boolean supports(int mode, Layer comp) {
    switch (mode) {
      case 118: {
        return true;
      }

      case 105: {
        return true;
      }

      default: {
        return false;
      }
    }
  }

  @Override
  public final boolean supportsType(int mode) {
    switch (mode) {
      case 99:
      case 105:
        return true;

      default:
        return false;
    }
  }

  @Override
  public final int getEffectId() {
    return 10000100;
  }
}
