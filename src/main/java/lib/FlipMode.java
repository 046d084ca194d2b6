/*
 * Option constants for a flip choice, each labelled by a string-table id.
 */
package lib;

@Slot(value=0)
public interface FlipMode
{


  @ParamId(id=10001161)
  int horizontal  = 1;

  @ParamId(id=10001162)
  int vertical    = 2;

  @ParamId(id=10001163)
  int both        = 3;

}
