/*
 * Keeps two hue ranges both as slider widgets and as plain int fields, and copies values between
 * them. addProperties puts each slider under its label and places the two groups at grid positions
 * (0, 0) and (1, 0). applyValues copies the slider positions into the fields after the base class
 * has applied its values. readFields copies the read field values back into the sliders. Only
 * modes 118 and 105 are supported.
 */
package lib;

import java.io.File;

public class ColorRangeFilter extends Effect {

  protected final HueRangeSlider firstRange = new HueRangeSlider('\0');
  protected final HueRangeSlider secondRange = new HueRangeSlider('\0');
  /**
   * These four fields are the stored copy of the two slider ranges, and ColorRemapRow reads them
   * while rendering.
   */
  @ParamGroup(value = 1)
  public int firstStart = 0;
  @ParamGroup(value = 2)
  public int firstEnd = 0;
  @ParamGroup(value = 3)
  public int secondStart = 0;
  @ParamGroup(value = 4)
  public int secondEnd = 0;

  @Override
  public final int getEffectId() {
    return 10001290;
  }

  @Override
  public final boolean supports(int mode, Layer comp) {
    switch (mode) {
      case 118:
      case 105: {
        return true;
      }

      default: {
        return false;
      }
    }
  }

  @Override
  public final void addProperties(StringTable table,
      FocusContainer content, GridLayout containerLayout, Layer layer, ActionDispatcher dispatcher) {
    Container container;
    (container = new FocusContainer()).layout = new FlexLayout((byte) 16);
    container.add(new TextLabel().setTextAndRefresh(table.getString(1221, null), true, true), -1);
    container.add(firstRange, -1);
    Container area;
    (area = new FocusContainer()).layout = new FlexLayout((byte) 16);
    area.add(new TextLabel().setTextAndRefresh(table.getString(1222, null), true, true), -1);
    area.add(secondRange, -1);
    content.add(containerLayout.setItem(0, 0, container), -1);
    content.add(containerLayout.setItem(1, 0, area), -1);
  }

  @Override
  public final void applyValues(Container container, Layer layer,
      ActionDispatcher dispatcher, boolean apply) {
    super.applyValues(container, layer, dispatcher, apply);
    firstStart = firstRange.start;
    firstEnd = firstRange.end;
    secondStart = secondRange.start;
    secondEnd = secondRange.end;
  }

  @Override
  public final void readFields(ValueReader reader, String trackId, File srcFile)
      throws IllegalAccessException
  {
      super.readFields(reader, trackId, srcFile);
      // This runs after super.readFields so that the sliders get the values just read rather than
      // the earlier ones.
      firstRange.setRange(firstStart, firstEnd);
      secondRange.setRange(secondStart, secondEnd);
  }
}
