package lib;

/**
 * A number widget whose value is stepped by taps on its left or right half
 */
public final class SteppedSliderNumber extends SliderNumber {
  /**
   * Step used instead of the default step once the value reaches {@link #largeStepThreshold}
   */
  public long largeStep = 0;

  /**
   * Value from which {@link #largeStep} is used by {@link #increment(int)};
   * {@link #decrement(int)} uses it only above this value
   */
  public long largeStepThreshold = Long.MAX_VALUE;

  @Override
  public final void paintContent(Canvas s) {
    s.attach(style.getFont());
    s.setThickness(2);

    final int size = fontSize << 1, aligned2 = fontSize >> 1;
    s.drawLine(0, fontSize, fontSize, fontSize);
    s.drawCross(getRemaining() - style.offsetRight - fontSize, fontSize, aligned2);

    s.drawString(Long.toString(current), size, 0);
  }

  @Override
  public final void increment(int flags) {
    if (current >= largeStepThreshold) {
      incrementValue(largeStep, flags);
    } else {
      super.increment(flags);
    }
  }

  @Override
  public final void decrement(int flags) {
    if (current > largeStepThreshold) {
      incrementValue(-largeStep, flags);
    } else {
      super.decrement(flags);
    }
  }

  @Override
  public final boolean canJump(int by, int x, int y) {
    if (x < paddedBounds.width / 2) {
      decrement(-by);
    } else {
      increment(-by);
    }
    return true;
  }

  private int fontSize = 0;

  @Override
  public final int measureWidth(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());

    fontSize = metrics.getWidth() >> 1;

    int maxWidth = metrics.indexOfName(Long.toString(max));
    return (metrics.getWidth() << 1) + maxWidth;
  }
}
