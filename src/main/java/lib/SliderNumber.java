/*
 * A percent bar that draws its current value as left-padded text at the right and a horizontal
 * track with a round thumb at the left. A pointer jump maps an x position on the track to a value
 * between min and max. paintContent records the track width that canJump uses, so before the first
 * paint jumps scale against the full padded width.
 */
package lib;

public class SliderNumber extends PercentBar {
  public SliderNumber() {
    setCaption("SliderNumber");
  }


  @Override
  public final boolean isLongPressEnabled() {
    return true;
  }

  @Override
  public final boolean canHandleLongPress() {
    return false;
  }

  @Override
  public boolean supportsFlags(int repeatFlags, boolean direction, boolean bulk) {
    // Repeat flag 3 steps the value down and 4 steps it up, both consuming the event; other flags
    // go to the base class.
    switch (repeatFlags) {
      case 3:
        decrement(repeatFlags);
        return true;
      case 4:
        increment(repeatFlags);
        return true;
    }
    return super.supportsFlags(repeatFlags, direction, bulk);
  }

  @Override
  public boolean canJump(int by, int x, int y) {
    if (x <= 0) {
      setValueInternal(min, by, true, true);
    } else if (x >= getValueAreaWidth()) {
      setValueInternal(max, by, true, true);
    } else {
      // s is the track width per unit of x, so range / s is the part of the range at x; e.g. width
      // 200, x 50, range 100 gives s 4 and value min + 25.
      final double s = (double) getValueAreaWidth() / x;

      setValueInternal((long) (getRange() / s) + min, -by, true, true);
    }
    return true;
  }

  @Override
  public final boolean canMoveTo(int flags, int x, int y, int repeatCount) {
    return super.canMoveTo(flags, x, y, repeatCount);
  }

  private int getValueAreaWidth() {
    // Negative until the first paint, so the full padded width stands in.
    if (valueAreaWidth < 0) {
      return paddedBounds.width;
    }
    return valueAreaWidth;
  }

  private int valueAreaWidth = -1;

  @Override
  public void paintContent(Canvas s) {
    s.attach(style.getFont());
    // Padding to the digit count of max keeps the text width stable as the value changes.
    String str = StringUtils.padLeft(Long.toString(current), Long.toString(max).length());


    int textWidth = s.indexOfName(str);
    final int x1 = paddedBounds.width - textWidth;
    // The track ends 2 pixels left of the text.
    valueAreaWidth = x1 - 2;

    // Track and thumb are half the padded height tall and start about a quarter of the way down.
    int inset = paddedBounds.height >> 1;
    int h = inset, y1 = inset - (inset >> 1);

    s.setThickness(1);
    s.setStyle(style.colorSelectedBackground);
    s.fillRect(0, y1, valueAreaWidth, h);
    s.setStyle(style.colorNormal);
    s.drawString(str, x1, 0);

    // The thumb's x runs from 0 at fraction 0 to the track end less the thumb diameter at fraction
    // 1.
    s.fillOval((int) ((valueAreaWidth - 1 - h) * getFraction()), y1, h, h);
  }
}
