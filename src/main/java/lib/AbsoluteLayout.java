/*
 * Places each child at its own bounds position with unbounded mode-1 slots on both axes, then
 * sizes the container to the furthest right and bottom edge reached.
 */
package lib;

public final class AbsoluteLayout extends ViewHelper {

    @Override
    public final boolean handleEvent(final Canvas2 canvas,
            final int type, final int w, final int h, final BaseWidget widget) {
        ViewHelper.paintChild(widget, canvas, widget.bounds.x, widget.bounds.y,
                Integer.MAX_VALUE, (byte) 1, Integer.MAX_VALUE, (byte) 1);
        // Reports whether the placed widget fits within w by h; type is not consulted.
        return widget.bounds.width <= w && widget.bounds.height <= h;
    }

    @Override
    public final void layoutChildren(
            final Canvas2 canvas, final Rect bounds, final ObjectList2/*<BaseWidget>*/ children) {
        int dx = 0, dy = 0;
        BaseWidget child;
        for (int i = 0, size = children.size(); i < size; ++i) {
            ViewHelper.paintChild(
                    child = (BaseWidget) children.get(i), canvas, child.bounds.x, child.bounds.y,
                    Integer.MAX_VALUE, (byte) 1, Integer.MAX_VALUE, (byte) 1);
            // Child at x 10, width 40 gives edge 50; dx keeps the largest edge, or 0 with no
            // children.
            dx = MathUtils.max(dx, (child.bounds.x + child.bounds.width));
            dy = MathUtils.max(dy, (child.bounds.y + child.bounds.height));
        }
        bounds.setSize(dx, dy);
    }

}
