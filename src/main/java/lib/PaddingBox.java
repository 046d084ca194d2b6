/*
 * Caches the right and bottom edges computed by the base Rect each time x, y, width or height is
 * set, and answers the four edge getters from those cached values.
 */
package lib;

/**
 * A Rect that caches its right and bottom edges whenever its position or size is set
 */
public final class PaddingBox extends Rect {
  /**
   * Cache the base Rect's inclusive right and bottom edges; both stay 0 until a setter runs.
   */
  private int saveWidth, saveHeight;
  /**
   * Cache the base Rect's getRight and getBottom results under the same rule.
   */
  private int saveX, saveY;

  @Override
  public final Rect setX(int x) {
    // The base setter runs first so the edges cached next reflect the new x.
    super.setX(x);
    return saveWidth();
  }
  @Override
  public final Rect setY(int y) {
    super.setY(y);
    return saveHeight();
  }
  @Override
  public final Rect setWidth(int width) {
    super.setWidth(width);
    return saveWidth();
  }
  @Override
  public final Rect setHeight(int height) {
    super.setHeight(height);
    return saveHeight();
  }

  /**
   * Called after a change to y or height, since either moves the bottom edge.
   */
  private Rect saveHeight() {
    saveY = super.getBottom();
    saveHeight = super.getBottomInclusive();
    return this;
  }

  private Rect saveWidth() {
    saveX = super.getRight();
    saveWidth = super.getRightInclusive();
    return this;
  }

  @Override
  public final int getRight() {
    return saveX;
  }
  @Override
  public final int getBottom() {
    return saveY;
  }

  @Override
  public final int getRightInclusive() {
    return saveWidth;
  }

  @Override
  public final int getBottomInclusive() {
    return saveHeight;
  }
}
