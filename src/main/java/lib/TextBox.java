package lib;

/**
 * Multi-line text field that wraps its text.
 */
public class TextBox extends TextField {
    /** Cached text view layout */
    private int textWidth = -1;
    private int textHeight = -1;

    /** Creates a text box with simple styling. */
    public TextBox() {
        setCaption("TextBox");
    }

    /** Unsupported */
    @Override
    public final TextLabel setAlignment(int alignment) {
        throw new UnsupportedOperationException();
    }

    /**
     * Text layout steps:
     * - Paint each character on canvas, wrapping at the given width
     * - Stop once the canvas height is exceeded
     * The measured width and height are stored in the layout cache.
     */
    private void layoutText(Canvas2 source, Canvas canvas,
                            int w, int h) {
        source.configure(style.getFont());
        int xx = 0, yy = 0, ww = 0;
        int chW = source.writeChar('A');
        int tab = chW << 2;
        int fH = source.getWidth();
        if (isEmpty()) {
            textWidth = chW;
            textHeight = fH;
            return;
        }
        char[] text = describe().toCharArray();
        for (int i = 0, n = text.length; i < n; ++i) {
            if (canvas != null && yy > h) break;
            switch (text[i]) {
                case ' ': {
                    xx += chW;
                    if (xx > w) {
                        xx = chW;
                        yy += fH;
                    }
                    break;
                }
                case '\n': {
                    ww = MathUtils.max(xx, ww);
                    xx = 0;
                    yy += fH;
                    break;
                }
                case '\t': {
                    xx += tab;
                    if (xx > w) {
                        xx = tab;
                        yy += fH;
                    }
                    break;
                }
                default: {
                    int cW = source.writeChar(text[i]);
                    if (xx + cW > w) {
                        ww = w;
                        xx = cW;
                        yy += fH;
                        if (canvas != null) {
                            canvas.drawChars(text, i, 1, 0, yy);
                        }
                    } else {
                        if (canvas != null) {
                            canvas.drawChars(text, i, 1, xx, yy);
                        }
                        xx += cW;
                    }
                }
            }
        }
        textWidth = MathUtils.max(ww, xx);
        textHeight = yy + fH;
    }

    /**
     * Paints the text; keeps and restores the canvas handle when the
     * text is larger than the bounds.
     */
    @Override
    public final void paintContent(Canvas target) {
        if (isEmpty()) return;
        Object internal;
        if (textWidth > 0 && textHeight > 0 &&
                (paddedBounds.width < textWidth ||
                        paddedBounds.height < textHeight)) {
            internal = target.getHandle();
            target.moveTo(paddedBounds.width,
                    paddedBounds.height);
            layoutText(target, target, paddedBounds.width, paddedBounds.height);
            target.attach(internal);
        } else {
            layoutText(target, target, paddedBounds.width, paddedBounds.height);
        }
    }

    /** Text box is scrollable */
    @Override
    public final boolean isScrollable() {
        return true;
    }

    /**
     * Inserts a new line for code 10.
     */
    @Override
    public boolean supportsFlag(int f) {
        if (f == 10) {
            appendChar('\n');
            return true;
        }
        return super.supportsFlag(f);
    }

    /** Code 10 is handled by the text box itself */
    @Override
    public final boolean supportsFlags(int f, boolean shift, boolean alt) {
        switch (f) {
            case 10:
                return true;
        }
        return super.supportsFlags(f, shift, alt);
    }

    /**
     * Lays out the text without painting and returns its width.
     */
    @Override
    public final int measureWidth(Canvas2 target,
                                  int size, int mode, int value, int mask) {
        layoutText(target, null, size, value);
        return textWidth;
    }

    @Override
    public final int measureHeight(Canvas2 target,
                                   int size, int mode, int value, int mask) {
        if (textWidth < 0) {
            layoutText(target, null, size, value);
        }
        return textHeight;
    }

    /** Clears layout cache to force a layout */
    @Override
    public final void updateState(boolean notify, boolean resetScroll) {
        if (notify) {
            textWidth = -1;
        }
        super.updateState(notify, resetScroll);
    }

    /** Resets the layout cache and sets the text */
    @Override
    public final FontBuilder withFamily(String newText, boolean autoLayout) {
        textWidth = -1;
        super.setTextAndRefresh(newText, false, autoLayout);
        return this;
    }

    /** Always resets layout cache */
    @Override
    public final TextLabel setTextAndRefresh(String newText, boolean autoLayout, boolean blockNotify) {
        textWidth = -1;
        super.setTextAndRefresh(newText, autoLayout, blockNotify);
        return this;
    }
}
