/*
 * Option constants for a blend choice, each labelled by a string-table id.
 */
package lib;

@Slot(value=0)
public interface BlendMode
{


  @ParamId(id=10001153)
  int multiply     = 1;

  @ParamId(id=10001154)
  int screen      = 2;

  @ParamId(id=10001155)
  int overlay = 3;

}
