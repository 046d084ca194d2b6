/*
 * Declares the parameters of a patterned effect: two colours, offset, radius, style, line width,
 * cell size and maximum size, each with a default set in the constructor. It accepts only layer
 * types 118 and 105.
 */
package lib;

public class GradientParams extends Effect
{
  @ParamId(id=10001052, tip=10001053) 
  public int primaryColor;

  @ParamId(id=10001054, tip=10001055)
  public int secondaryColor;

  @ParamId(id=10001056, tip=10001057)
  public  int offset = 0;

  @ParamId(id=10001058, tip=10001059)
  @ParamRange(min=0)
  public  int radius;
  
  @Slot(value=10001059)
  @ParamId(id=1216)
  @Options(value=PatternStyle.class)
  public int style;


  @ParamId(id=10001060, tip=10001061)
  public  int lineWidth;

  @ParamId(id=10001062)
  public  int cellSize;
  
  @ParamId(id=10001063)
  public  int maxSize;

  public GradientParams()
  {
    primaryColor = -16731840;
    // The secondary colour defaults to the same value as the primary colour.
    secondaryColor = primaryColor;
    offset = 0;
    radius = 6;
    style = 1;
    lineWidth = 3;
    cellSize = 50;
    maxSize = 150;
  }

  @Override
  public final boolean supports(int type, Layer layer)
  {
    switch (type) {
      case 118:
      case 105:
        return true;
    }
    return false;
  }

  @Override
  public final int getEffectId()
  {
    return 10001050;
  }



}
