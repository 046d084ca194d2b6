/*
 * Lays every child over the same area: each gets a slot cut from the container's current width and
 * height and is painted at its own position, then the container is resized to the largest child
 * width and height. handleEvent returns false without painting.
 */
package lib;

public final class StackLayout extends ViewHelper {

    @Override
    public final boolean handleEvent(final Canvas2 canvas,
            final int type, final int w, final int h, final BaseWidget child) {
        return false;
    }

    @Override
    public final void layoutChildren(
            final Canvas2 canvas, final Rect bounds, final ObjectList2/*<BaseWidget>*/ children) {
        int dx = 0, dy = 0;
        int wRemain, wSlot, hRemain, hSlot, alignH, alignV;
        BaseWidget child;
        for (int i = 0, size = children.size(); i < size; ++i) {
            child = (BaseWidget) (children.get(i));
            // Slots restart from the full container size for each child, so children never take
            // space from one another.
            wSlot = bounds.width;
            hSlot = bounds.height;
            wRemain = wSlot;
            hRemain = hSlot;
            // a positive offset is a fixed size; values other than 0 and -1 scale the remaining size
            /* alignH Begin: */
            if ((alignH = getOffsetX(child)) > 0) {
                wSlot = alignH;
                alignH = 3;
            } else if (alignH == 0 || alignH == -1) {
                wSlot = wRemain;
                alignH = 1;
            } else {
                // A negative offset other than -1 is negated before scaling, so -50 passes 50 with
                // the remaining width; these slots, like fixed ones, use mode 3.
                wSlot = Concurrency.scaleIntByPercent(wRemain, 0 - (alignH));
                alignH = 3;
            }
            /* alignH End. */
            /* alignV Begin: */
            if ((alignV = getOffsetY(child)) > 0) {
                hSlot = alignV;
                alignV = 3;
            } else if (alignV == 0 || alignV == -1) {
                hSlot = hRemain;
                alignV = 1;
            } else {
                hSlot = Concurrency.scaleIntByPercent(hRemain, 0 - (alignV));
                alignV = 3;
            }
            /* alignV End. */
            ViewHelper.paintChild(child, canvas, child.bounds.x, child.bounds.y, wSlot, (byte) alignH, hSlot, (byte) alignV);
            // Only sizes count here, not positions; with no children the container becomes 0 by 0.
            dx = MathUtils.max(dx, child.bounds.width);
            dy = MathUtils.max(dy, child.bounds.height);
        }
        bounds.setSize(dx, dy);
    }

}
