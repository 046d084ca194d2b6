/*
 * Offers a single mode value, 0, under its own parameter id.
 */
package lib;

@ParamGroup(value = 0)
public interface WarpModeConstants {

  @ParamId(id = 10001280)
  int PERSPECTIVE = 0x0;
}
