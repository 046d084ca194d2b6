/*
 * Customises how three parameters, with ids 10001052, 10001054 and 10001056, are edited and
 * serialised; every other id goes to the superclass. createWidget builds a ColorPicker seeded with
 * the current field value, appendField writes the value as hex, and applyWidget parses the widget
 * text back into the field. applyValues runs after the superclass has stored values, then reorders
 * primaryColor and secondaryColor.
 */
package lib;

import java.lang.reflect.Field;

public class HexColorFieldHandler extends GradientParams {

  @Override
  public final Button createWidget(StringTable table,
      final ParamId id, Field field, Object settings, Layer layer, ActionDispatcher useCount)
      throws IllegalAccessException {
    switch (id.id()) {
      case 10001052: {
        // Strings 1203 and 1204 label the buttons; the tooltip uses the parameter id plus one, so
        // 10001052 reads string 10001053.
        ColorPicker picker = new ColorPicker(this.primaryColor);
        picker.okLabel = table.getString(1203, null);
        picker.cancelLabel = table.getString(1204, null);
        return picker.setToolTip(table.getString(id.id() + 1, null));
      }
      case 10001054: {
        ColorPicker picker = new ColorPicker(this.secondaryColor);
        picker.okLabel = table.getString(1203, null);
        picker.cancelLabel = table.getString(1204, null);
        return picker.setToolTip(table.getString(id.id() + 1, null));
      }
      case 10001056: {
        ColorPicker picker = new ColorPicker(this.offset);
        picker.okLabel = table.getString(1203, null);
        picker.cancelLabel = table.getString(1204, null);
        return picker.setToolTip(table.getString(id.id() + 1, null));
      }

      default:
        return super.createWidget(table,
      id, field, settings, layer, useCount);
    }
  }

  @Override
  public final void appendField(Field field, CharBuffer sb,
      Object instance, StringTable table, ParamId id) {
    try {
      switch (id.id()) {
        case 10001052:
        case 10001054:
        case 10001056:
          // Integer.toHexString is lowercase, unpadded and unsigned: 255 becomes "ff" and -1
          // becomes "ffffffff".
          sb.append(Integer.toHexString(((Integer)field.get(instance)).intValue()));
          return;

        default:
          super.appendField(field, sb, instance, table, id);
          return;
      }
      } catch (Throwable thrown) {

          // Any failure, including IllegalAccessException from the reflective get or a
          // ClassCastException from the unboxing, propagates unchecked.
          throw rethrowUnchecked(thrown);
      }
  }

  @Override
  public final void applyWidget(ParamId id, Class cls, Button widget,
      Field field, Object instance) {
    try {
      switch (id.id()) {
        case 10001052:
        case 10001054:
        case 10001056:
          // The widget must be a FontBuilder; its describe() text is parsed with Bytes.parseHex
          // before being set reflectively.
          field.set(instance, Bytes.parseHex(((FontBuilder)widget).describe()));
          return;

        default:
          super.applyWidget(id,
        cls, widget, field, instance);
          return;
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  @Override
  public final void applyValues(Container container, Layer layer, ActionDispatcher useCount,
      boolean flag) {
    super.applyValues(container, layer, useCount, flag);
    // The old primary value is saved because primaryColor is overwritten before secondaryColor is
    // computed from both values.
    int originalPrimary = this.primaryColor;
    this.primaryColor = MathUtils.min(originalPrimary, this.secondaryColor);
    this.secondaryColor = MathUtils.max(originalPrimary, this.secondaryColor);
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is erased, so the original throwable propagates unchanged; the RuntimeException
    // return type only lets callers write throw.
    throw (T) thrown;
  }
}
