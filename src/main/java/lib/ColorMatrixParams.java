/*
 * Declares the colour-matrix parameters: four editable text rows and twenty numeric coefficients
 * that a subclass fills by parsing those rows. The texts start as the rows of an identity matrix,
 * while the numeric fields stay 0 until they are parsed.
 */
package lib;

public class ColorMatrixParams extends Effect
{

  @Override
  public final boolean supports(int type, Layer layer) {
    // Only types 118 and 105 are accepted; every other type returns false.
    switch (type) {
      case 118:
      case 105:
        return true;
    }
    return false;
  }

  public ColorMatrixParams()
  {
    row3Text = "0,0,0,1,0";
    row2Text = "0,0,1,0,0";
    row1Text = "0,1,0,0,0";
    // Each row text holds five comma-separated values, with a 1 on the diagonal for rows 0 to 3.
    row0Text = "1,0,0,0,0";
    m34 = m33 = m32 = m31 = m30 = 0;
    m24 = m23 = m22 = m21 = m20 = 0;
    m14 = m13 = m12 = m11 = m10 = 0;
    m04 = m03 = m02 = m01 = m00 = 0;
  }

  @ParamId(id=10001242, tip=10001243)
  public  String row0Text;
  
  @ParamId(id=10001244, tip=10001245)
  public  String row1Text;

  @ParamId(id=10001246, tip=10001247)
  public  String row2Text;

  @ParamId(id=10001248, tip=10001249)
  public  String row3Text;


  @Override
  public final int getEffectId() {
    return 10001240;
  }

  /**
   * The slot numbers run 1 to 24 and skip 5, 11, 17 and 23, so each row takes a block of six slots
   * with one number unused.
   */
  @Slot(value=1) 
  public double m00;
  @Slot(value=2) 
  public double m01;
  @Slot(value=3) 
  public double m02;
  @Slot(value=4) 
  public double m03;
  @Slot(value=6) 
  public double m04;

  
  @Slot(value=7) 
  public double m10;
  @Slot(value=8) 
  public double m11;
  @Slot(value=9) 
  public double m12;
  @Slot(value=10) 
  public double m13;
  @Slot(value=12) 
  public double m14;

  
  @Slot(value=13) 
  public double m20;
  @Slot(value=14) 
  public double m21;
  @Slot(value=15) 
  public double m22;
  @Slot(value=16) 
  public double m23;
  @Slot(value=18) 
  public double m24;

  
  @Slot(value=19) 
  public double m30;
  @Slot(value=20) 
  public double m31;
  @Slot(value=21) 
  public double m32;
  @Slot(value=22) 
  public double m33;
  @Slot(value=24) 
  public double m34;


}
