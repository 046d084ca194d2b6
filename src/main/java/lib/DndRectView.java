/*
 * A Button subclass that stands for a rectangle, measures as rect's width and height, and paints
 * nothing. Presses and moves are stored in pressPoint and dragPoint and then passed to fire with
 * codes 2 and 3. A hover sends the root window a code chosen by how close the pointer is to rect's
 * right and bottom edges, and a long press sends code 0 before the inherited handling.
 */
package lib;

public final class DndRectView extends Button {
    public final Rect rect = new Rect(1, 1, 100, 100);

    public boolean pressed = false;
    public final Point2 pressPoint = new Point2();
    public final Point2 dragPoint = new Point2();

    private DndRectView() {
        setCaption("DNDRect");
    }

    /**
     * The byte argument is ignored; this is the public route to the private constructor.
     */
    public DndRectView(byte b) {
        this();
    }

    @Override
    public final boolean canHandleLongPress() {
        return false;
    }

    @Override
    public final boolean isLongPressEnabled() {
        return true;
    }

    @Override
    public final Appearance createStyle() {
        // Replaces the inherited look with fixed base colours and zero padding and margin on every
        // side.
        return super.createStyle().setBaseColors(-256, 0).setPadding(0, 0, 0, 0, false).setMargin(0, 0, 0, 0, false);
    }

    @Override
    public final Button setListener(EventListener visitor, Object o) {
        return super.setListener(visitor, o);
    }

    @Override
    public final void paintContent(Canvas s) {
        // Draws nothing.
    }

    @Override
    public final int measureWidth(Canvas2 source, int i, int i1, int i2, int i3) {
        return rect.width;
    }

    @Override
    public final int measureHeight(Canvas2 source, int i, int i1, int i2, int i3) {
        return rect.height;
    }

    @Override
    public final boolean isInside(int button, int x, int y) {
        // The point is stored before fire runs, so anything that reads pressPoint while code 2 is
        // handled sees the new press; returning true accepts every press.
        this.pressPoint.set(x, y);
        fire(2, x, y);
        return true;
    }

    @Override
    public final boolean isValid(int x, int y) {
        // Picks the pointer state from whether (x, y) is near the right edge, the bottom edge or both.
        if (MathUtils.inRange(x, rect.getRight() - 5, rect.getRight() + 5)) {
            if (MathUtils.inRange(y, rect.getBottom() - 5, rect.getBottom() + 5)) {
                ViewHelper.getRootWindow(this).send(5);
            } else {
                ViewHelper.getRootWindow(this).send(11);
            }
        } else if (MathUtils.inRange(y, rect.getBottom() - 5, rect.getBottom() + 5)) {
            ViewHelper.getRootWindow(this).send(9);
        } else {
            ViewHelper.getRootWindow(this).send(13);
        }
        // Whichever code was sent, the inherited check still decides the result.
        return super.isValid(x, y);
    }

    @Override
    public final boolean canMove(int button, int x, int y) {
        // As with presses, dragPoint is updated before code 3 is fired, and every move is
        // accepted.
        this.dragPoint.set(x, y);
        fire(3, x, y);
        return true;
    }

    @Override
    public final boolean onLongPress() {
        ViewHelper.getRootWindow(this).send(0);
        return super.onLongPress();
    }
}
