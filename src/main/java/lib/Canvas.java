/*
 * Abstract drawing surface whose subclasses supply every primitive, such as text, pictures,
 * rectangles, ovals, polygons, lines and rotation, each returning the canvas so calls can be
 * chained. Only a few helpers are implemented here. translate builds up an offset in two public
 * fields. drawCross is made of two drawLine calls, and drawCell passes a character buffer to
 * drawChars at row zero.
 */
package lib;

public abstract class Canvas implements Canvas2 {
    /**
     * Running offsets that translate adds to; they start at zero and nothing here resets them, so
     * calling translate(3, 0) twice gives offsetX 6.
     */
    public double offsetX = 0.0D;
    public double offsetY = 0.0D;

    public abstract Canvas attach(Object target);

    public abstract Canvas configure(FontLoader font);

    public abstract Canvas drawPicture(Canvas2 source, int x, int y);

    public abstract Canvas drawPictureRegion(Canvas2 source, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh);

    public abstract Canvas drawString(String str, int x, int y);

    public abstract Canvas drawChars(char[] chars, int offset, int len, int x, int y);

    public abstract Canvas setColor(int color);

    public abstract Canvas setStyle(int style);

    @Override
    public abstract Canvas setStroke(ClipRegion stroke);

    public abstract ClipRegion getStroke();

    public abstract int getState();

    public abstract Canvas setLineWidth(int width);

    public abstract Canvas setThickness(int thickness);

    public abstract Canvas drawRect(int x, int y, int w, int h);

    public abstract Canvas fillRect(int x, int y, int w, int h);

    public abstract void moveTo(int x, int y);

    public abstract Canvas drawLine(int x1, int y1, int x2, int y2);

    /**
     * Adds to the stored offsets rather than replacing them.
     */
    public Canvas translate(double dx, double dy) {
        this.offsetX += dx;
        this.offsetY += dy;
        return this;
    }

    public abstract Canvas drawPolygon(int[] x, int[] y);

    public abstract Canvas rotate(double angle, double x, double y);

    public abstract Canvas drawRegion(int x, int y, int w, int h, int style);

    public abstract Canvas drawOval(int x, int y, int w, int h, int dx, int dy);

    public abstract Canvas fillOval(int x, int y, int w, int h);

    /**
     * Draws the first cb.length characters of cb.chars from index 0 at x, with y fixed at zero.
     */
    public final Canvas drawCell(CharBuffer cb, int x) {
        return drawCellAt(cb, cb.length, x);
    }

    /**
     * Draws a plus sign made of two lines, each 2*length long; centre (10,10) with length 3 gives
     * (7,10)-(13,10) and (10,7)-(10,13). Only the second drawLine result is returned.
     */
    public final Canvas drawCross(int centerX, int centerY, int length) {
        drawLine(centerX - length, centerY, centerX + length, centerY);
        return drawLine(centerX, centerY - length, centerX, centerY + length);
    }

    private Canvas drawCellAt(CharBuffer cb, int len, int x) {
        return drawChars(cb.chars, 0, len, x, 0);
    }

    public abstract boolean intersects(int x, int y, int w, int h);

    public abstract Object getHandle();

    public abstract void flush2();

    /** The current font. */
    public abstract FontLoader getColorSpace();
}
