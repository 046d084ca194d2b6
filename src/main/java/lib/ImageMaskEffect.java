/*
 * Declares the mask-effect parameters: option fields whose choices come from TransformMode,
 * BlendMode and FlipMode, a mask file limited to the listed extensions, and numeric counts, sizes
 * and levels. The class holds only parameters and their defaults; it does no rendering.
 */
package lib;

import java.io.File;

public class ImageMaskEffect extends Effect
{



  @ParamId(id=10001122)
  @Options(value=TransformMode.class)
  public  int mode = TransformMode.normal;

  @ParamId(id=10001150, tip=10001151)
  @ParamExtensions(extensions=".png,.jpg,.gif,.bmp,.txt")
  public  File maskFile = null;

  @ParamId(id=10001152)
  @Options(value=BlendMode.class)
  public  int orientation = BlendMode.multiply;



  @ParamId(id=10001160)
  @Options(value=FlipMode.class)
  public  int shape = FlipMode.vertical;

  @ParamId(id=10001170, tip=10001171)
  public  int pointCount = 10000;

  @ParamId(id=10001172, tip=10001173)
  @ParamRange(step=1)
  public  int sampleSize = 100;
  


  @Slot(value=10001173)
  @ParamId(id=10000152)
  @ParamRange(step=1)
  public  int opacity = 0;

  @Slot(value=10001174)
  @ParamId(id=10000153)
  @ParamRange(step=1)
  public  int threshold = 0;


  @Override
  public final int getEffectId() {
    return 10001120;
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
