package lib;

/**
 * A box that can display a piece of text, aligned at various positions
 */
public class TextLabel extends Button implements FontBuilder {

  @Override
  public String describe() {
    return text;
  }
  private String text;


  /**
   * The text that determines the TextLabel's size
   */
  private String sizeText = "8";
  public final TextLabel setSizeText(String sizeText) {
    this.sizeText = sizeText;
    return this;
  }

  /**
   * Sets the size text of the label whose text is shorter to the longer of the two texts
   */
  public final TextLabel adoptLongerText(TextLabel other) {
    if (describe().getBytes().length > other.describe().getBytes().length) {
      other.sizeText = describe();
    } else {
      sizeText = other.describe();
    }

    return this;
  }

  private int textWidth = -1;
  private int textHeight = -1;
  private int alignment = 0x11;

  public TextLabel() {
    setCaption("TextLabel");
  }

  /**
   * Aligns the text according to the specified flags
   */
  public TextLabel setAlignment(int flags) {
    alignment = flags;
    return this;
  }

  /**
   * Sets the text and if {@code repaint} is {@code true},
   * refreshes the widget
   */
  public TextLabel setTextAndRefresh(String text, boolean repaint, boolean invalidate) {
    this.text = text;
    if (repaint) {
      markDirtyFrom(this);
    } else if (invalidate) {
      propagateLayout(this, null);
    } else if (parent != null) {
      ViewHelper.repaint((Button) this, (Rect) null);
    }
    return this;
  }

  public final void setTextIfChanged(String text, boolean invalidate) {
    if (StringUtils.equalsNullSafe(text, this.text)) {
      return;
    }
    setTextAndRefresh(text, false, invalidate);
  }

  public boolean isEmpty() {
    return StringUtils.isEmpty(describe());
  }

  /**
   * Replaces the character at the specified index of the text
   */
  public final TextLabel setCharAt(char c, int index) {
    char[] chars = text.toCharArray();
    chars[index] = c;
    return setTextAndRefresh(new String(chars), false, true);
  }

  public FontBuilder appendText(String s) {
    if (describe() == null) {
      return setTextAndRefresh(String.valueOf((Object) s), true, true);
    }
    return setTextAndRefresh(describe() + s, true, true);
  }

  public FontBuilder appendChar(char c) {
    return appendText(String.valueOf(c));
  }


  @Override
  public void paintContent(Canvas s) {
    if (isEmpty()) {
      return;
    }

    s.attach(style.getFont());
    int dx = 0, dy = 0;

    switch (alignment & 0xf) {
      case 3:
        dx = paddedBounds.width - s.indexOfName(describe());
        break;
      case 2:
        int textWidth = s.indexOfName(describe());
        dx = (paddedBounds.width - textWidth) / 2;
        break;
    }

    switch (alignment & 0xf0) {
      case 48:
        dy = paddedBounds.height - s.getWidth();
        break;
      case 32:
        int textHeight = s.getWidth();
        dy = (paddedBounds.height - textHeight) / 2;
        break;
    }

    if ((paddedBounds.width >= textWidth) && (paddedBounds.height >= textHeight)) {
      describe();
      doDrawText(s, dx, dy);

      return;
    }

    // if we need to clip the text
    final Object state = s.getHandle();

    s.moveTo(paddedBounds.width, paddedBounds.height);
    describe();
    doDrawText(s, dx, dy);

    s.attach(state);
  }

  /**
   * Draws the text at the specified offset
   */
  private void doDrawText(Canvas s, int dx, int dy) {
    s.drawString(describe(), dx, dy);
  }

  @Override
  public int measureWidth(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());
    int w = metrics.indexOfName(sizeText);

    if (isEmpty()) {
      return w;
    }
    textWidth = metrics.indexOfName(describe());
    return MathUtils.max(textWidth, w);
  }

  @Override
  public int measureHeight(Canvas2 metrics, int x, int y, int width, int height) {
    metrics.configure(style.getFont());
    return textHeight = metrics.getWidth();
  }

  @Override
  public final FontBuilder withName(String s) {
    return setTextAndRefresh(s, true, true);
  }

  @Override
  public FontBuilder withFamily(String s, boolean invalidate) {
    return setTextAndRefresh(s, false, invalidate);
  }
}
