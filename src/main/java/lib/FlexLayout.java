/*
 * Lays a list of child widgets out in a single row or column chosen by a mode byte, and tries to
 * absorb a later size change of one child without a full relayout. layoutChildren places every
 * child through ViewHelper.paintChild, grows the passed bounds to the space used, and records in
 * items the children that share the largest cross-axis size. handleEvent uses that list to decide
 * whether a re-measured child leaves the row height or column width unchanged. onDetach and
 * onInvalidate empty the list, so handleEvent returns false until layoutChildren runs again.
 */
package lib;

public final class FlexLayout extends ViewHelper {

    /**
     * Layout mode: 1, 2 and 4 fill a row left to right, 3 splits the row into equal shares, 5
     * fills a row from the right, 16 and 18 stack a column, and 17 stacks children across the full
     * width; layoutChildren throws IllegalArgumentException for any other value and handleEvent
     * returns false for it.
     */
    private final byte mode;

    /**
     * Children whose cross-axis size (height in row modes, width in column modes) equals the
     * largest one found by layoutChildren; items.get(0) is the reference for that size, and an
     * empty list means no layout is recorded.
     */
    private final ObjectList/*<BaseWidget>*/ items = new ObjectList();

    public FlexLayout(final byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onDetach(final BaseWidget child) {
        // Dropping the recorded children makes handleEvent return false until layoutChildren
        // rebuilds the list.
        items.clear();
    }

    @Override
    public final void onInvalidate() {
        // Same reset as onDetach.
        items.clear();
    }

    @Override
    public final boolean navigate(final FocusContainer container, ObjectList2/*<BaseWidget>*/ state, int dir, boolean cycle, final boolean loop, final Panel active) {
        // modes below 16 lay out horizontally, the others vertically
        if (mode < 16) {
            // Horizontal modes refuse directions 1 and 2, which GridLayout.navigate uses to step
            // between rows; other directions go to ViewHelper.
            switch (dir) {
                case 1:
                case 2:
                    return false;
                default:
                    return super.navigate(container, state, dir, cycle, loop, active);
            }
        } else {
            // Vertical modes refuse 3, 4 and 9, the column steps in GridLayout.navigate.
            switch (dir) {
                case 3:
                case 4:
                case 9:
                    return false;
                default:
                    return super.navigate(container, state, dir, cycle, loop, active);
            }
        }
    }

    @Override
    public final boolean handleEvent(final Canvas2 canvas, final int type, final int w, final int h, final BaseWidget widget) {
        // With no recorded layout the change can't be judged locally.
        if (items.isEmpty()) {
            return false;
        }
        // Sizes before re-measuring; the comparisons below read widget.bounds after paintChild, so
        // they rely on that call updating it.
        final int oldWidth = widget.bounds.width;
        final int oldHeight = widget.bounds.height;
        switch (mode) {
            case 1:
            case 2:
            case 4:
            case 5: {
                // Re-measures the child at its current position against the full w by h offered by
                // the caller.
                ViewHelper.paintChild(widget, canvas, widget.bounds.x, widget.bounds.y, w, (byte) 1, h, (byte) 1);
                // In a row any width change moves the following children, so it is refused.
                if (widget.bounds.width != oldWidth) {
                    return false;
                }
                // Same width and same height: nothing around the child has to move.
                if (widget.bounds.height == oldHeight) {
                    return true;
                }
                if (widget.bounds.height > oldHeight) {
                    // A child taller than the tallest recorded one would raise the row height.
                    if (widget.bounds.height > ((BaseWidget) (items.get(0))).bounds.height) {
                        return false;
                    }
                    if (widget.bounds.height == ((BaseWidget) (items.get(0))).bounds.height) {
                        // If the grown child is items.get(0) itself, the comparison above read its
                        // own new height, so the row has grown with it; otherwise it now ties the
                        // tallest and joins the list.
                        if (items.get(0) == widget) {
                            return false;
                        } else {
                            items.add(widget);
                        }
                    }
                } else if (items.contains(widget)) {
                    // Shrinking the last child that held the row height would lower the row; while
                    // others share that height it just leaves the list.
                    if (items.size() == 1) {
                        return false;
                    }
                    items.remove(widget);
                }
                // Mode 2 stretches children to the row height, so the child is painted again at
                // its new width and the unchanged row height.
                if (mode == 2) {
                    ViewHelper.paintChildAt(widget, canvas, widget.bounds.x, widget.bounds.y, widget.bounds.width, oldHeight, true);
                }
                return true;
            }
            case 3: {
                ViewHelper.paintChild(widget, canvas, widget.bounds.x, widget.bounds.y, w, (byte) 1, h, (byte) 1);
                // Each child owns a fixed share, so a height change or a wider child is refused; a
                // narrower one is painted again at its old width and height.
                if (widget.bounds.height != oldHeight || widget.bounds.width > oldWidth) {
                    return false;
                }
                ViewHelper.paintChildAt(widget, canvas, widget.bounds.x, widget.bounds.y, oldWidth, oldHeight, true);
                return true;
            }
            case 16:
            case 18: {
                ViewHelper.paintChild(widget, canvas, widget.bounds.x, widget.bounds.y, w, (byte) 1, h, (byte) 1);
                // Column counterpart of the row case: the axes swap, so a height change is refused
                // and the width is compared with the widest recorded child.
                if (widget.bounds.height != oldHeight) {
                    return false;
                }
                if (widget.bounds.width == oldWidth) {
                    return true;
                }
                if (widget.bounds.width > oldWidth) {
                    if (widget.bounds.width > ((BaseWidget) (items.get(0))).bounds.width) {
                        return false;
                    }
                    if (widget.bounds.width == ((BaseWidget) (items.get(0))).bounds.width) {
                        if (items.get(0) == widget) {
                            return false;
                        } else {
                            items.add(widget);
                        }
                    }
                } else if (items.contains(widget)) {
                    if (items.size() == 1) {
                        return false;
                    }
                    items.remove(widget);
                }
                // Mode 18 stretches children to the column width, so the child is painted again at
                // its width from before re-measuring and its new height.
                if (mode == 18) {
                    ViewHelper.paintChildAt(widget, canvas, widget.bounds.x, widget.bounds.y, oldWidth, widget.bounds.height, true);
                }
                return true;
            }
            case 17: {
                // Full-width mode only handles a caller width equal to the child's current width;
                // the child is re-measured with the same byte 3 that layoutChildren passes, and
                // any height change is refused.
                if (oldWidth != w) {
                    return false;
                }
                ViewHelper.paintChild(widget, canvas, widget.bounds.x, widget.bounds.y, w, (byte) 3, h, (byte) 1);
                if (widget.bounds.height != oldHeight) {
                    return false;
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final void layoutChildren(final Canvas2 canvas, final Rect bounds, final ObjectList2/*<BaseWidget>*/ children) {
        // Starts from an empty list; each mode below refills it while measuring.
        items.clear();
        int dx = 0;
        int dy = 0;
        // The incoming bounds size is the space on offer; bounds is then zeroed and grown to the
        // space actually used, so the caller reads the result from the same Rect.
        int w = bounds.width;
        int h = bounds.height;
        bounds.setWidth(0);
        bounds.setHeight(0);
        switch (mode) {
            case 1:
            case 2:
            case 4: {
                BaseWidget child;
                for (int i = 0, size = children.size(); i < size; ++i) {
                    // Each child gets what is left of the row: with w 200, a first child 80 wide
                    // ending at x 80 leaves 120 for the second.
                    ViewHelper.paintChild(child = (BaseWidget) children.get(i), canvas, dx, 0, w - dx, (byte) 1, h, (byte) 1);
                    // The first child seeds the list, a taller one replaces it and sets the
                    // height, an equal one joins it, and shorter ones are ignored; the other modes
                    // repeat this pattern.
                    if (items.isEmpty()) {
                        items.add(child);
                        bounds.setHeight(child.bounds.height);
                    } else if (child.bounds.height > ((BaseWidget) (items.get(0))).bounds.height) {
                        items.clear().add(child);
                        bounds.setHeight(child.bounds.height);
                    } else if (child.bounds.height == ((BaseWidget) (items.get(0))).bounds.height) {
                        items.add(child);
                    }
                    // The next child starts at this child's right edge as paintChild left it.
                    dx = child.bounds.x + child.bounds.width;
                }
                bounds.setWidth(dx);
                switch (mode) {
                    case 2: {
                        for (int i = 0, size = children.size(); i < size; ++i) {
                            // The row height is only known after the first pass, so every child is
                            // painted again at that height.
                            ViewHelper.paintChildAt(child = (BaseWidget) children.get(i), canvas, child.bounds.x, child.bounds.y, child.bounds.width, bounds.height, true);
                        }
                        break;
                    }
                    case 4: {
                        // centers the row when there is room left
                        final int delta;
                        // With w 100 and a used width of 90, delta is 10 and every child shifts
                        // right by 5; a gap of 2 or less leaves the row as is, and bounds.width
                        // keeps the used width either way.
                        if ((delta = (w - bounds.width)) > 2) {
                            dx = delta / 2;
                            for (int i = 0, size = children.size(); i < size; ++i) {
                                (child = (BaseWidget) children.get(i)).setPosition(
                                        child.bounds.x + dx, child.bounds.y, true);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Math.max keeps an empty child list from dividing by zero; with w 300 and three
                // children each gets a 100 wide slot, measured with byte 3 instead of 1.
                w /= Math.max(1, children.size());
                for (int i = 0, size = children.size(); i < size; ++i) {
                    ViewHelper.paintChild(
                            (BaseWidget) children.get(i), canvas, dx, 0, w, (byte) 3, h, (byte) 1);
                    if (items.isEmpty()) {
                        items.add((BaseWidget) (children.get(i)));
                        bounds.setHeight(((BaseWidget) (children.get(i))).bounds.height);
                    } else if (((BaseWidget) (children.get(i))).bounds.height > ((BaseWidget) (items.get(0))).bounds.height) {
                        items.clear().add(
                                (BaseWidget) (children.get(i)));
                        bounds.setHeight(((BaseWidget) (children.get(i))).bounds.height);
                    } else if (((BaseWidget) (children.get(i))).bounds.height == ((BaseWidget) (items.get(0))).bounds.height) {
                        items.add(
                                (BaseWidget) (children.get(i)));
                    }
                    dx = ((BaseWidget) (children.get(i))).bounds.x + ((BaseWidget) (children.get(i))).bounds.width;
                }
                bounds.setWidth(dx);
                break;
            }
            case 5: {
                // right-aligned: children are placed from the last one backwards
                int x = w;
                // x is the left edge of the space still free; each child is measured at 0,0 within
                // width x and then moved so its right edge sits at x.
                for (int i = children.size(); --i >= 0;) {
                    ViewHelper.paintChild(
                            (BaseWidget) children.get(i), canvas, 0, 0, x, (byte) 1, h, (byte) 1);
                    if (items.isEmpty()) {
                        items.add((BaseWidget) (children.get(i)));
                        bounds.setHeight(((BaseWidget) (children.get(i))).bounds.height);
                    } else if (((BaseWidget) (children.get(i))).bounds.height > ((BaseWidget) (items.get(0))).bounds.height) {
                        items.clear().add(
                                (BaseWidget) (children.get(i)));
                        bounds.setHeight(((BaseWidget) (children.get(i))).bounds.height);
                    } else if (((BaseWidget) (children.get(i))).bounds.height == ((BaseWidget) (items.get(0))).bounds.height) {
                        items.add(
                                (BaseWidget) (children.get(i)));
                    }
                    // With w 200 and the last two children 50 and 30 wide, they land at 150 and
                    // 120, and the width used becomes 80.
                    x -= ((BaseWidget) (children.get(i))).bounds.width;
                    ((BaseWidget) (children.get(i))).setPosition(
                            (x), 0, true);
                }
                bounds.setWidth(w - x);
                break;
            }
            case 16:
            case 18: {
                for (int i = 0, size = children.size(); i < size; ++i) {
                    // Column modes mirror the row loop: each child gets the height left below dy,
                    // and the widest children are tracked instead of the tallest.
                    ViewHelper.paintChild(
                            (BaseWidget) children.get(i), canvas, 0, dy, w, (byte) 1, h - dy, (byte) 1);
                    if (items.isEmpty()) {
                        items.add(
                                (BaseWidget) (children.get(i)));
                        bounds.setWidth(((BaseWidget) (children.get(i))).bounds.width);
                    } else if (((BaseWidget) (children.get(i))).bounds.width > ((BaseWidget) (items.get(0))).bounds.width) {
                        items.clear().add(
                                (BaseWidget) (children.get(i)));
                        bounds.setWidth(((BaseWidget) (children.get(i))).bounds.width);
                    } else if (((BaseWidget) (children.get(i))).bounds.width == ((BaseWidget) (items.get(0))).bounds.width) {
                        items.add(
                                (BaseWidget) (children.get(i)));
                    }
                    dy = ((BaseWidget) (children.get(i))).bounds.y + ((BaseWidget) (children.get(i))).bounds.height;
                }
                bounds.setHeight(dy);
                if (mode == 18) {
                    BaseWidget child;
                    for (int i = 0, size = children.size(); i < size; ++i) {
                        // The column width is only known after the first pass, so every child is
                        // stretched to it.
                        ViewHelper.paintChildAt(child = (BaseWidget) children.get(i), canvas, child.bounds.x, child.bounds.y, bounds.width, child.bounds.height, true);
                    }
                }
                break;
            }
            case 17: {
                BaseWidget child;
                for (int i = 0, size = children.size(); i < size; ++i) {
                    // Each child is measured across the full width with byte 3 and stacked below
                    // the previous one; the column reports w as its width whatever the children
                    // measured.
                    ViewHelper.paintChild(child = (BaseWidget) children.get(i), canvas, 0, dy, w, (byte) 3, h - dy, (byte) 1);
                    dy = child.bounds.y + child.bounds.height;
                }
                bounds.setHeight(dy).setWidth(w);
                break;
            }
            default:
                // An unsupported mode is caught here at layout time, not in the constructor.
                throw new IllegalArgumentException(
                        String.valueOf(mode));
        }
    }
}
