/*
 * Lists the four selectable type values, 0 to 3, each under its own parameter id.
 */
package lib;

@ParamGroup(value = 0)
public interface BlurTypeConstants {

  @ParamId(id = 10001096)
  int BOX = 0x0;
  @ParamId(id = 10001097)
  int GLOW = 0x1;
  @ParamId(id = 10001098)
  int HIGHLIGHTS = 0x2;
  @ParamId(id = 10001099)
  int DOWNSCALED = 0x3;
}
