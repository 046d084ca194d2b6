/*
 * Option constants for transform modes numbered 1 to 11, each labelled by a string-table id; every
 * mode except normal also has a tip id one higher than its label id. ImageMaskEffect uses these
 * constants for its mode field and defaults it to normal.
 */
package lib;

@Slot(value=0)
public interface TransformMode
{


  @ParamId(id=10001123)
  int normal     = 1;

  @ParamId(id=10001124, tip=10001125)
  int rotated90      = 2;

  @ParamId(id=10001126, tip=10001127)
  int rotated180   = 3;

  @ParamId(id=10001128, tip=10001129)
  int rotated270 = 4;

  @ParamId(id=10001130, tip=10001131)
  int mirrored    = 5;

  @ParamId(id=10001132, tip=10001133)
  int mirroredRotated90     = 6;

  @ParamId(id=10001134, tip=10001135)
  int mirroredRotated180   = 7;

  @ParamId(id=10001136, tip=10001137)
  int mirroredRotated270   = 8;

  @ParamId(id=10001138, tip=10001139)
  int tiled  = 9;

  @ParamId(id=10001140, tip=10001141)
  int tiledRotated  = 10;

  @ParamId(id=10001142, tip=10001143)
  int custom  = 11;

}
