/*
 * Draws one vertical bar per channel, its height proportional to the channel's peak level, colored
 * by how close it comes to maxLevel, with optional one-character labels under the bars. Callers
 * feed levels through recordLevel; peaks gather in levels and, when channel 0 reports after the
 * refresh interval has passed, are copied to displayedLevels, cleared, and a repaint of the bar
 * area is requested. Layout sets baseY, the bars' bottom line, from the label row height, and
 * updateScale turns levels into pixels from baseY and maxLevel, so both setMaxLevel and
 * onBoundsChanged recompute it.
 */
package lib;

import java.util.Arrays;

/**
 * A component that shows several vertical bars representing the volume
 */
public final class VolumeSlider extends Button {
  /**
   * One character per bar by index; bars past its length are labeled with their 1-based number
   * instead.
   */
  private final String labels;
  /**
   * Font depth measured in measureWidth, used as the label row height and the per-bar width unit.
   */
  private int barHeight = 0;

  public VolumeSlider(String labels) {
    this.labels = labels;
    setCaption("VolumeSlider");

    quietColor = style.colorNormal;
    midColor = style.colorSelected;
    loudColor = style.colorDisabled;

    // Time between display refreshes, read from configuration with a default of 100 ms.
    refreshIntervalMs = ((Integer) ConfigStore.getOrDefault("app", "volume_slider_time_ms", 100)).intValue();
  }

  @Override
  public final Appearance createStyle() {
    return super.createStyle().setColors(0xFF00FF00, 0x123456, 0xFFFF00FF, 0x123456, 0xFFFF0000, 0x123456, false);
  }

  @Override
  public final boolean isLongPressEnabled() {
    return false;
  }

  @Override
  public final boolean canHandleLongPress() {
    return false;
  }

  private int quietColor, midColor, loudColor;
  /**
   * A nextRefreshMs of 0 lets the first channel-0 report refresh at once.
   */
  private long refreshIntervalMs, nextRefreshMs = 0;

  /**
   * Last displayed levels
   */
  private long[] displayedLevels = new long[0];

  /**
   * Maximum received levels, reset on refresh
   */
  public long[] levels = new long[0];

  /**
   * Set via {@link #setMaxLevel(long)}; levels above 95% of it are drawn in the mid color,
   * levels above it in the loud color
   */
  public long maxLevel = 0;
  /**
   * 95% of maxLevel; levels at or below it use the quiet color.
   */
  private long quietThreshold = 0;

  private final Rect pendingDamage = new Rect();

  public final VolumeSlider setBarCount(int barCount) {
    // The same count keeps current levels; a new count replaces both arrays, dropping their
    // contents.
    if (barCount == levels.length) {
      return this;
    }

    displayedLevels = new long[barCount];
    levels = new long[barCount];

    markDirtyFrom(this);
    return this;
  }

  public final void setMaxLevel(long maxLevel) {
    this.maxLevel = maxLevel;
    this.quietThreshold = (long) (maxLevel * 0.95f);

    updateScale();
  }

  /**
   * Records the level for the specified channel
   */
  public final void recordLevel(long level, int index) {
    // Keeps the peak per channel until the next refresh clears it.
    if (level > levels[index]) {
      levels[index] = level;
    }

    long nowMs = System.currentTimeMillis();
    // Only channel 0 triggers a refresh, so refreshes follow the cadence of channel-0 reports.
    if (index == 0) {
      if (nextRefreshMs < nowMs) {
        System.arraycopy(levels, 0, displayedLevels, 0, levels.length);
        Arrays.fill(levels, 0);

        nextRefreshMs = nowMs + refreshIntervalMs;
        // Damage spans from the top of the padded bounds down baseY pixels, leaving out the label
        // row.
        pendingDamage.setBounds(paddedBounds.x, paddedBounds.y, paddedBounds.width, baseY);
        propagateLayout(this, pendingDamage);
      }
    }
  }

  private double scale;
  private int unitWidth = 10;
  private int baseY = 0;

  private void updateScale() {
    // Pixels per level unit; e.g. baseY 100 and maxLevel 1000 give 0.1, so level 500 draws 50
    // pixels tall.
    this.scale = (double) baseY / maxLevel;
  }

  @Override
  public final void paintContent(Canvas s) {
    final int levelCount = levels.length;
    if (levelCount <= 0) {
      return;
    }
    s.attach(style.getFont());

    final int unitWidth = paddedBounds.width / levelCount;
    final int thickness = unitWidth - 1;

    int baseY = this.baseY;
    // Walks from the last bar down to the first.
    for (int i = levelCount; --i >= 0; ) {
      int idx = i;
      int levelX;
      // With six bars, bar 0 is drawn in slot 1, bar 1 in slot 4 and bar 4 in slot 0; other bars
      // keep their own slot.
      switch (levelCount) {
        case 6:
          int unitWidth1 = unitWidth;
          switch (idx) {
            case 0:
              levelX = 1 * unitWidth1;
              break;
            case 1:
              levelX = 4 * unitWidth1;
              break;
            case 4:
              levelX = 0;
              break;
            default:
          {
            levelX = idx * unitWidth;
            break;
          }
        }
        break;
        default:
          levelX = idx * unitWidth;
          break;
    }
      final long level = displayedLevels[i];

      final int h = (int) (level * scale);
      final int levelY = baseY - h;

      // Above quietThreshold but not above maxLevel uses midColor; above maxLevel uses loudColor.
      if (level > quietThreshold) {
        if (level > maxLevel) {
          s.setStyle(loudColor);
        } else {
          s.setStyle(midColor);
        }
      } else {
        s.setStyle(quietColor);
      }

      s.fillOval(levelX, levelY, thickness, h);
      // A label is drawn only when the canvas intersects the label cell under its bar.
      if ((labels != null) && s.intersects(levelX, this.baseY, unitWidth, unitWidth)) {
        final String labels = this.labels;
        String c = (i >= labels.length()) ? Bytes.toDecimal(idx + 1) : labels.substring(i, i + 1);
        s.drawString(c, levelX + (thickness - s.indexOfName(c)) / 2, baseY);
      }
    }
  }

  @Override
  public final int measureWidth(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());
    barHeight = metrics.getDepth();
    // Width is one font depth per bar.
    return barHeight * levels.length;
  }

  @Override
  public final int measureHeight(Canvas2 metrics, int x, int y, int width, int height) {
    // Height is unitWidth font depths, with unitWidth the field's fixed 10.
    return barHeight * unitWidth;
  }

  @Override
  public final void onBoundsChanged(int x, int y, int width, int height) {
    super.onBoundsChanged(x, y, width, height);

    if (labels == null) {
      baseY = paddedBounds.height;
    } else {
      // Reserves a label row one font depth tall at the bottom when labels exist.
      baseY = paddedBounds.height - barHeight;
    }

    updateScale();
  }

  @Override
  public final void updateState(boolean applyAdditionalProperties, boolean selected) {
    super.updateState(applyAdditionalProperties, selected);

    // Colors are read again from the style only when selected.
    if (selected && (style != null)) {
      quietColor = style.colorNormal;
      midColor = style.colorSelected;
      loudColor = style.colorDisabled;
    }
  }
}
