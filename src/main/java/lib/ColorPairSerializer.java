/*
 * Customises how the two colour parameters are edited and stored, and leaves every other parameter
 * to the superclass. createWidget builds a colour picker for them, applyWidget reads the chosen
 * colour back from the widget as hex, and appendField writes the stored int as hex text.
 */
package lib;

import java.lang.reflect.Field;

public class ColorPairSerializer extends ColorPairParams
{
 
  @Override
  public final Button createWidget(StringTable lab, ParamId id, Field element,
                                    Object o, Layer n, ActionDispatcher disp)
    throws IllegalAccessException
  {
    int extra;
    ColorPicker picker;
    String s;
    switch (id.id())
    {
      // The picker starts at the current field value, and its OK and cancel labels come from
      // string-table entries 1203 and 1204.
      case 10001052:
        picker = new ColorPicker(firstColor);
        s = lab.getString(1203, null);
        picker.okLabel = s;
        s = lab.getString(1204, null);
        picker.cancelLabel = s;
        extra = id.id();
        // Pre-incrementing the copied id gives the tip id, so 10001052 looks up 10001053 and
        // 10001054 looks up 10001055.
        return picker.setToolTip(lab.getString(++extra, null));
      case 10001054:
        picker = new ColorPicker(secondColor);
        s = lab.getString(1203, null);
        picker.okLabel = s;
        s = lab.getString(1204, null);
        picker.cancelLabel = s;
        extra = id.id();
        return picker.setToolTip(lab.getString(++extra, null));
    }
    return super.createWidget(lab, id, element, o, n, disp);
  }

  @Override
  public final void applyWidget(ParamId id, Class type, Button field, Field element, Object o)
  {
    int ref;
    try
    {
      switch (id.id())
      {
        case 10001052:
        case 10001054:
          // The widget's description text is parsed as hex and stored into the field through
          // reflection, the reverse of appendField.
          ref = Bytes.parseHex(((FontBuilder)field).describe());
          element.set(o, ref);
          return;
      }
    }
    catch (final IllegalAccessException ev)
    {
      throw sneakyThrow(ev);
    }
    super.applyWidget(id, type, field, element, o);
  }

  @Override
  public final void appendField(Field element, CharBuffer out, Object o, StringTable lab, ParamId id)
  {
    try
    {
      switch (id.id())
      {
        case 10001052:
        case 10001054:
          // Integer.toHexString writes negative ints as their 32-bit two's-complement form, so -1
          // becomes "ffffffff".
          out.append(Integer.toHexString(((Integer)element.get(o)).intValue()));
          return;
      }

    }
    catch (final IllegalAccessException ev)
    {
      throw sneakyThrow(ev);
    }

    super.appendField(element, out, o, lab, id);
  }

  /**
   * The unchecked cast lets a checked exception such as IllegalAccessException escape without
   * being declared; the method never returns normally, so throw at the call site only satisfies
   * the compiler.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
