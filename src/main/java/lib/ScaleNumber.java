/*
 * Draws a slider as a ruler: tick marks cached in an off-screen picture, a triangular cursor at
 * the current value, an optional formatted label, and groups of marked positions kept per integer
 * key and drawn in the style named by that key. Changing marks or bounds releases the cached
 * picture so the next paintContent rebuilds it. The class can format values itself as a time over
 * max, which is used only when assigned to the formatter field.
 */
package lib;

import java.util.Iterator;
import java.util.Map;

/**
 * A SliderNumber variant that shows a scale with marked values
 */
public class ScaleNumber extends SliderNumber implements ValueFormatter {
  public ScaleNumber() {
    setCaption("ScaleNumber");
  }

  @Override
  public final Appearance createStyle() {
    final Appearance appearance = super.createStyle();
    return appearance
      .setBorderNotified(1, 0, appearance.borderColor)
      .setMargin(2, 2, 4, 4, false)
      .setPadding(0, 0, 0, 0, false);
  }

  public ValueFormatter formatter;
  /**
   * Each Integer key maps to a Deque2 of long positions; removeCurrentValue drops a key once its
   * store is empty.
   */
  private final SortedMap valuesByKey = new FlexMap();


  /**
   * A position already stored under the key is ignored, and a new key gets a fresh store. With
   * repaint the cached background is dropped and a relayout requested; bulk callers pass false and
   * refresh once.
   */
  private void addValue(Integer key, long pos, boolean repaint) {
    Deque2 values = (Deque2) valuesByKey.get(key);

    if (values == null) {
      values = new QueueStore();
      valuesByKey.put(key, values);
    } else {
      if (values.contains2(pos)) {
        return;
      }
    }

    values.add(pos);

    if (repaint) {
      releaseBuffer();
      propagateLayout(this, null);
    }
  }

  public final void addCurrentValue(Integer key) {
    addValue(key, current, true);
  }

  public final boolean hasCurrentValue(Integer key) {
    final Deque2 values = (Deque2) valuesByKey.get(key);
    if (values == null) {
      return false;
    }

    return values.contains2(current);
  }

  public final void removeCurrentValue(Integer key) {
    final long pos = current;

    // The buffer is released even for an unknown key, but a relayout is requested only when the
    // key exists.
    releaseBuffer();
    final Deque2 values = (Deque2) valuesByKey.get(key);
    if (values != null) {
      values.offer(pos);
      if (values.isEmpty()) {
        valuesByKey.remove(key);
      }
      propagateLayout(this, null);
    }
  }

  /**
   * Adds all values from the map
   */
  public final void addAll(SortedMap map) {
    // Keys must be Integers and values Traversables of Long; positions are added without refresh,
    // so one relayout follows the loop.
    releaseBuffer();

    for (Iterator i = map.keys().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      for (Iterator j = ((Traversable) e.getValue()).elements().iterator(); j.hasNext(); ) {
        final Long pos = (Long) j.next();

        addValue((Integer) e.getKey(), pos.longValue(), false);
      }
    }
    propagateLayout(this, null);
  }

  /**
   * Copies the keys and values to the specified map
   */
  public final void copyTo(SortedMap map) {
    for (Iterator j = valuesByKey.keys().iterator(); j.hasNext(); ) {
      Map.Entry e = (Map.Entry) j.next();
      final Integer key = (Integer) e.getKey();

      // Keys missing from the target get a new ObjectList; existing entries are reused and receive
      // the positions through addAll.
      ObjectList2 objectList = (ObjectList2)map.get(key);
      if (objectList == null) {
        objectList = new ObjectList();
        map.put(key, objectList);
      }
      objectList.addAll((Traversable) e.getValue());
    }
  }

  /**
   * Adds the values stored under the specified key to {@code out} and returns the result,
   * or {@code null} if there are no values for the key
   */
  public final ObjectList2 combineAt(ObjectList2 out, int key) {
    final Deque2 values = (Deque2) valuesByKey.get(Integer.valueOf(key));
    if (values == null) {
      // A key with no store gives null and leaves out untouched.
      return null;
    }

    return out.add(values);
  }

  /**
   * Removes all values from the slider
   */
  public final void clear(boolean repaint) {
    releaseBuffer();
    valuesByKey.copy2();

    if (repaint) {
      propagateLayout(this, null);
    } else {
      ViewHelper.repaint((Button) this, (Rect) null);
    }
  }

  /**
   * Releases any resources allocated
   */
  private void releaseBuffer() {
    if (buffer == null) {
      return;
    }

    // Nulling the picture makes isBufferReleased true, so the next paint rebuilds the background.
    buffer.flush();
    buffer = null;
  }

  /**
   * @return {@code true} if the buffer for the background of this view is not generated yet
   */
  protected final boolean isBufferReleased() {
    return buffer == null;
  }

  public void drawPoints(Traversable points, Canvas s, long range, int w, int h50, int h30) {
    for (Iterator i = points.elements().iterator(); i.hasNext(); ) {
      Long l = (Long) i.next();

      // With w 300 and range 600, position 150 maps to x 75; each mark is a vertical line h50 tall
      // between two strokes that start 2 px to either side at the top and meet it at h30.
      int pos = (int) ((double) w / range * l.longValue());
      s.drawLine(pos - 2, 0, pos, h30);
      s.drawLine(pos, 0, pos, h50);
      s.drawLine(pos + 2, 0, pos, h30);
    }
  }

  /**
   * The buffer for the static (non-labels) part of this control
   */
  private PictureLoader buffer;

  @Override
  public final void paintContent(Canvas s) {
    s.attach(style.getFont());
    final long range = getRange();
    final int w = paddedBounds.width;

    final int h = paddedBounds.height;
    final int h50 = Concurrency.scaleIntByPercent(paddedBounds.height, 50);
    final int h40 = Concurrency.scaleIntByPercent(paddedBounds.height, 40);
    final int h30 = Concurrency.scaleIntByPercent(paddedBounds.height, 30);

    final int w80 = Concurrency.scaleIntByPercent(s.getWidth(), 80);
    final int w70 = Concurrency.scaleIntByPercent(s.getWidth(), 70);

    if (isBufferReleased()) {
      // The picture is one pixel wider than the padded area so the right end post drawn at x = w
      // fits.
      buffer = PictureLoader.create(paddedBounds.width + 1, paddedBounds.height, 256, true);

      final Canvas bc = buffer.getCanvas();
      bc.setStyle(s.getState());
      bc.attach(style.getFont());

      // The baseline lies at the bottom; end posts and major dashes rise to y1, the middle subtick
      // to y3 and other subticks to y4.
      final int x1 = w;
      final int y2 = h;
      final int y1 = y2 - h50;
      final int y3 = y2 - h40;
      final int y4 = y2 - h30;
      bc.drawLine(0, y1, 0, y2);
      bc.drawLine(x1, y1, x1, y2);
      bc.drawLine(0, y2, x1, y2);

      // Major dashes aim at about 60 px: w 300 gives 5 dashes of 60 with subticks every 6, w 130
      // gives 2 of 65. From w 60 down one dash is drawn with subticks every w/10, or every w/5
      // with 5 subticks when w/10 is under 6, so w 50 gives 5 of 10.
      double sub = 10D;
      double dashSize = 60D;
      double dashes = x1 / 60D;
      double subSize;
      if (dashes > 1) {
        dashSize = (double) x1 / (int) dashes;
        subSize = dashSize / 10;
      } else {
        subSize = x1 / 10D;
        if (subSize < 6) {
          sub = 5D;
          subSize = x1 / 5D;
        }
      }

      final int dashCount = Math.max(1, (int) dashes);
      final int subCount = (int) sub;
      final int middle = subCount / 2;

      for (int i = 0; i < dashCount; i++) {
        double dashPos = i * dashSize;

        for (int j = 0; j < subCount; j++) {
          double innerPos = dashPos + j * subSize;
          // Only with 10 subticks is the middle one, index 5, drawn taller.
          if ((j == middle) && (sub > 5)) {
            bc.drawLine((int) innerPos, y3, (int) innerPos, y2);
          } else {
            bc.drawLine((int) innerPos, y4, (int) innerPos, y2);
          }
        }

        bc.drawLine((int) dashPos, y1, (int) dashPos, y2);
      }

      bc.flush2();
    }
    // The cached ticks are reused each paint; cursor, label and marks are drawn over them every
    // time.
    s.drawPicture(buffer, 0, 0);

    // draw cursor
    s.drawPolygon(new int[]{(int) ((double) w / range * current) + (w80 / 2),
      (int) ((double) w / range * current) - (w80 / 2),
      (int) ((double) w / range * current)},
      new int[]{0, 0, w70});

    if (formatter != null) {
      final CharBuffer buf = (CharBuffer) formatter.format(0, current, this);
      final long currentValue = current;

      // When current exceeds half the range the label sits at the left edge, otherwise it is
      // right-aligned using the width from writeChars.
      if (currentValue > range / 2) {
        s.drawCell(buf, 0);
      } else {
        s.drawCell(buf, paddedBounds.width - s.writeChars(buf.chars, buf.length));
      }
    }

    s.setStyle(style.borderColorShadow);
    for (Iterator i = valuesByKey.keys().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      s.setStyle(((Integer) e.getKey()).intValue());

      // Marks are scaled against max rather than the range.
      drawPoints((Traversable) e.getValue(), s, max, w, h50, h30);
    }
  }

  @Override
  public final void onBoundsChanged(int x, int y, int width, int height) {
    // The cached picture is sized from paddedBounds, so any bounds change discards it.
    releaseBuffer();
    super.onBoundsChanged(x, y, width, height);
  }

  @Override
  public final boolean supportsFlags(int repeatFlags, boolean direction, boolean bulk) {
    // Flags 3 and 4 step down and up by scaleLongByPercent of the range with 2, flags 1 and 2 with
    // 10; out-of-range steps are dropped by incrementValue; other flags go to the superclass.
    switch (repeatFlags) {
      case 3:
        incrementValue(0 - Concurrency.scaleLongByPercent(getRange(), 2), repeatFlags);
        return true;
      case 4:
        incrementValue(Concurrency.scaleLongByPercent(getRange(), 2), repeatFlags);
        return true;
      case 1:
        incrementValue(0 - Concurrency.scaleLongByPercent(getRange(), 10), repeatFlags);
        return true;
      case 2:
        incrementValue(Concurrency.scaleLongByPercent(getRange(), 10), repeatFlags);
        return true;
    }
    return super.supportsFlags(repeatFlags, direction, bulk);
  }

  @Override
  public final int measureHeight(Canvas2 metrics, int x, int y, int width, int height) {
    // The inherited height times 1.5, truncated: 20 gives 30.
    return (int) (super.measureHeight(metrics, x, y, width, height) * 1.5f);
  }

  @Override
  public final Object format(int type, Object value, Object context) {
    // value must be a Long; it and max are narrowed to int and written through Bytes.appendTime
    // with a colon separator as current, then " / ", then max.
    final Long current = (Long) value;

    final CharBuffer buf = new CharBuffer(27);
    Bytes.appendTime(current.intValue(), ":", null, buf);

    buf.append(" / ");

    Bytes.appendTime((int) max, ":", null, buf);

    return buf;
  }
}
