/*
 * Holds a long value between min and max and draws it as a filled shape whose width is the value's
 * share of the range. The min and max setters pull the current value back inside a moved bound
 * through setValueInternal, which may fire an event through the base class and then requests
 * either a relayout or a repaint. setValueAt and the methods built on it throw for out-of-range
 * values, while incrementValue and the step methods quietly ignore such moves.
 */
package lib;

public class PercentBar extends Button {
  public long min = 0, max = 100, current = 1;

  public PercentBar() {
    setCaption("PercentBar");
  }

  private PercentBar setMinInternal(long min, boolean fire, boolean repaint, boolean invalidate) {
    this.min = min;

    // When the current value falls below the new minimum it is raised to it and that call does the
    // refresh; otherwise a relayout is requested, or a repaint if only repaint is set.
    if (current < min) {
      setValueInternal(min, 0, fire, invalidate);
    } else {
      if (invalidate) {
        propagateLayout(this, null);
      } else if (repaint) {
        ViewHelper.repaint((Button) this, (Rect) null);
      }
    }

    return this;
  }

  public final PercentBar setMinAndRefresh(long min, boolean fire) {
    return setMinInternal(min, fire, true, true);
  }

  public final PercentBar setMin(long min) {
    return setMinAndRefresh(min, true);
  }

  public long step = 1;

  private PercentBar setMaxInternal(long max, boolean fire, boolean repaint, boolean invalidate) {
    // An unchanged maximum returns at once, so no event or refresh happens; setMinInternal has no
    // such check.
    if (this.max == max) {
      return this;
    }

    this.max = max;
    if (current > max) {
      setValueInternal(max, 0, fire, invalidate);
    } else {
      if (invalidate) {
        propagateLayout(this, null);
      } else if (repaint) {
        ViewHelper.repaint((Button) this, (Rect) null);
      }
    }

    return this;
  }

  public final PercentBar setMaxAndRefresh(long max, boolean fire) {
    return setMaxInternal(max, fire, true, true);
  }

  public final PercentBar setMax(long max) {
    return setMaxAndRefresh(max, true);
  }

  public final PercentBar setMaxAndReset(long max) {
    // Both bounds change without firing, so listeners get a single event from the final reset to
    // 0.
    setMinInternal(0, false, false, false);
    setMaxInternal(max, false, false, false);
    return setValueInternal(0, 0, true, true);
  }

  public final long getRange() {
    return max - min;
  }

  /**
   * fire is forwarded with flags to the base class fire; wait picks a relayout over a plain
   * repaint.
   */
  public final PercentBar setValueInternal(long value, int flags, boolean fire, boolean wait) {
    current = value;
    if (fire) {
      super.fire(flags, -1, -1);
    }

    if (wait) {
      propagateLayout(this, null);
    } else {
      ViewHelper.repaint((Button) this, (Rect) null);
    }

    return this;
  }

  private boolean isOutOfRange(long v) {
    return (v < min) || (v > max);
  }

  public final PercentBar setValueAt(long value, int flags, boolean wait) {
    if (isOutOfRange(value)) {
      throw new IndexOutOfBoundsException(String.valueOf(value));
    }

    // The wait argument is passed on as the fire flag, and a relayout is always requested.
    return setValueInternal(value, flags, wait, true);
  }

  public final PercentBar setValueNow(long value) {
    return setValueAt(value, 0, true);
  }


  public final PercentBar incrementValue(long incr, int flags) {
    final long newValue = current + incr;
    // Moves leaving [min, max] are dropped with no error: with max 100 and current 99, an
    // increment of 5 leaves 99.
    if (isOutOfRange(newValue)) {
      return this;
    }

    setValueInternal(newValue, flags, true, true);
    return this;
  }


  public final PercentBar moveByFraction(double f, int flags) {
    // Truncates toward min: min 0, max 100, f 0.257 gives 25; no event is fired.
    return setValueAt(min + (long) (getRange() * f), flags, false);
  }

  /**
   * @return current value as a range between 0 and 1
   */
  public final double getFraction() {
    double size = getRange();
    // A zero range returns 0 rather than dividing by zero; min 20, max 120, current 70 gives 0.5.
    if (size == 0) {
      return 0;
    }

    return (current - min) / size;
  }

  public void increment(int flags) {
    incrementValue(step, flags);
  }

  public void decrement(int flags) {
    incrementValue(-step, flags);
  }

  @Override
  public void paintContent(Canvas s) {
    // A padded width of 200 at fraction 0.5 gives a filled width of 100, with a line in the
    // selected style at its edge.
    final int width = (int) (paddedBounds.width * getFraction());
    final int height = paddedBounds.height;

    s.fillOval(0, 0, width, height);
    s.setStyle(style.colorSelected);
    s.drawLine(width, 0, width, height);
  }

  @Override
  public int measureWidth(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());
    // The width is four times the font metric that measureHeight uses once.
    return metrics.getWidth() << 2;
  }

  @Override
  public int measureHeight(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());
    return metrics.getWidth();
  }
}
