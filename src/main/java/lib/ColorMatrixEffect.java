/*
 * Parses four comma-separated text rows of five numbers into the twenty inherited matrix fields,
 * then applies that matrix to a whole picture or to an area. applyValues must have run for render
 * to use anything other than the constructor's zero coefficients.
 */
package lib;

public class ColorMatrixEffect  extends ColorMatrixParams
{

  @Override
  public final void applyValues(Container container, Layer o,
                                ActionDispatcher disp, boolean ensureValues)
  {
    super.applyValues(container, o, disp, ensureValues);
    try
    {
      // A limit of 5 leaves any extra values inside the fifth element, so "1,0,0,0,0,1" makes
      // vals[4] "0,1" and parsing fails; fewer than five values fail on the array index, and null
      // text fails on split.
      String[] vals = row0Text.split(",", 5);
      m00 = Double.parseDouble(vals[0]);
      m01 = Double.parseDouble(vals[1]);
      m02 = Double.parseDouble(vals[2]);
      m03 = Double.parseDouble(vals[3]);
      m04 = Double.parseDouble(vals[4]);

      vals = row1Text.split(",", 5);
      m10 = Double.parseDouble(vals[0]);
      m11 = Double.parseDouble(vals[1]);
      m12 = Double.parseDouble(vals[2]);
      m13 = Double.parseDouble(vals[3]);
      m14 = Double.parseDouble(vals[4]);

      vals = row2Text.split(",", 5);
      m20 = Double.parseDouble(vals[0]);
      m21 = Double.parseDouble(vals[1]);
      m22 = Double.parseDouble(vals[2]);
      m23 = Double.parseDouble(vals[3]);
      m24 = Double.parseDouble(vals[4]);

      vals = row3Text.split(",", 5);
      m30 = Double.parseDouble(vals[0]);
      m31 = Double.parseDouble(vals[1]);
      m32 = Double.parseDouble(vals[2]);
      m33 = Double.parseDouble(vals[3]);
      m34 = Double.parseDouble(vals[4]);
    }
    catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException err)
    {
      // When ensureValues is set, a parse failure is swallowed; fields already parsed keep their
      // new values and the rest keep their previous ones. Otherwise the exception propagates to
      // the caller.
      if (!ensureValues)
        throw err;
    }
  }


  @Override
  public final PictureLoader render(long time, PictureLoader orig, int x, int y, int[] area)
  {
    // The row-3 coefficients are passed first and rows 0 to 2 after them; a null area uses the
    // whole picture from 0,0 with getRemaining() and getFlags() as its extent.
    return area == null
            ? ImageOps2.applyMatrix(orig, 0, 0, orig.getRemaining(), orig.getFlags(),
                                           m30, m31, m32, m33, m34,
                                           m00, m01, m02, m03, m04,
                                           m10, m11, m12, m13, m14,
                                           m20, m21, m22, m23, m24)
            : ImageOps2.applyMatrix(orig, x, y, area[8], area[9],
                                           m30, m31, m32, m33, m34,
                                           m00, m01, m02, m03, m04,
                                           m10, m11, m12, m13, m14,
                                           m20, m21, m22, m23, m24);
  }

}
