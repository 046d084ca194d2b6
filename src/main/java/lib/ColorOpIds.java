/*
 * Option constants for a colour-operation choice, each labelled by a string-table id. The values
 * are not in declaration order: grayscale and invert come first but hold 7 and 8, and no constant
 * holds 5.
 */
package lib;

@Slot(value=0)
public interface ColorOpIds
{

  @ParamId(id=10000135)
  int grayscale  = 7;

  @ParamId(id=10000136)
  int invert   = 8;

  @ParamId(id=10000137)
  int brightness     = 1;

  @ParamId(id=10000138)
  int contrast     = 2;

  @ParamId(id=10000139)
  int hue     = 3;

  @ParamId(id=10000140)
  int saturation    = 4;

  @ParamId(id=10000141)
  int gamma    = 6;

  @ParamId(id=10000142)
  int levelsOp   = 9;

  @ParamId(id=10000143)
  int curves = 10;

  @ParamId(id=10000144)
  int blur = 11;

  @ParamId(id=10000145)
  int sharpen = 12;

  @ParamId(id=10000146)
  int emboss = 13;

  @ParamId(id=10000147)
  int pixelate = 14;

}
