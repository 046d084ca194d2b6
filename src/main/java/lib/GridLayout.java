/*
 * Arranges widgets in a table of columnCount columns, stored as a list of rows whose slots may
 * hold null, and supports hit testing, directional focus moves and in-place resizing.
 * layoutChildren sizes each column to its widest item and each row to its tallest, writes the
 * total into the passed bounds, and keeps in columnSlots and rowSlots the items that set each
 * size. handleEvent relies on those maps to accept a re-measured item without a full relayout,
 * returning false when a column or row size would have to change. Rows come from addItem, setItem
 * or addRow, and a positive row limit caps them and fixes getRowCount.
 */
package lib;

public final class GridLayout extends ViewHelper {

    /**
     * One ObjectList per row with columnCount slots; an empty slot holds null, and onDetach nulls
     * a slot instead of removing it, so column indices stay put.
     */
    private final ObjectList/*<ObjectList<BaseWidget>>*/ rows;

    public final int columnCount;

    /**
     * Maximum row count when non-negative; -1 from the no-argument constructor means unlimited. A
     * positive limit is also what getRowCount reports, so loops visit rows that may not exist yet,
     * for which getItem returns null.
     */
    private final int rowLimit;

    /**
     * Keyed by row index (rowSlots) or column index (columnSlots); each entry lists the items
     * whose height or width set that row's or column's size in the last layout.
     */
    private final SortedMap/*<Int<ObjectList<BaseWidget>>>*/ rowSlots = new FlexMap();
    private final SortedMap/*<Int<ObjectList<BaseWidget>>>*/ columnSlots = new FlexMap();

    public GridLayout(final int columnCount, final int rowCount) {
        this.columnCount = columnCount;
        rowLimit = rowCount;
        rows = new ObjectList(rowCount);
    }

    public GridLayout() {
        // Default grid: two columns and no row limit.
        columnCount = 2;
        rowLimit = -1;
        rows = new ObjectList();
    }

    @Override
    public final Panel findFocusable(final ObjectList2/*<BaseWidget>*/ children, final int x, final int y) {
        // Rows are scanned from the last up; a row's vertical extent is taken from its first
        // non-null item, trying column 0 and then the others from the right.
        for (int i = getRowCount(); --i >= 0;) {
            BaseWidget child;
            if ((child = getItem(0, i)) == null) {
                for (int j = columnCount; --j > 0;) {
                    if ((child = getItem(j, i)) != null) {
                        break;
                    }
                }
                if (child == null) {
                    continue;
                }
            }
            // The range test includes both edges; a row that doesn't contain y is skipped.
            if (y < child.bounds.y || y > child.bounds.y + child.bounds.height) {
                continue;
            }
            Panel panel;
            // Only the first row whose extent covers y is searched for a Panel under x,y, starting
            // at the rightmost column; the break below ends the scan even if nothing is hit.
            for (int j = columnCount; --j >= 0;) {
                if ((child = getItem(j, i)) != null && child instanceof Panel) {
                    if (ViewHelper.isHit(panel = ((Panel) (child)), x, y)) {
                        return panel;
                    }
                }
            }
            break;
        }
        return null;
    }

    @Override
    public final boolean navigate(final FocusContainer container, final ObjectList2/*<BaseWidget>*/ children,
            int dir, boolean cycle, final boolean loop, final Panel active) {

        // grid is set to null on each retry and the test below restores it to this, so every pass
        // runs on this grid.
        GridLayout grid = this;
        // a failed search is retried once in the paired direction
        boolean retry = true;
        for (;;) {
            if ((grid != null ? grid : (grid = this)).getRowCount() == 0) {
                return false;
            }
            int x = -1;
            int y = -1;
            // Locates the active panel by scanning from the last row and column; if it isn't
            // found, x and y stay -1.
            if (active != null) {
                select:
                for (int i = grid.getRowCount(); --i >= 0;) {
                    for (int j = grid.columnCount; --j >= 0;) {
                        if (grid.getItem(j, i) == active) {
                            x = j;
                            y = i;
                            break select;
                        }
                    }
                }
            } else {
                // Without an active panel, direction 1 starts one row past the bottom in the last
                // column and direction 3 one column past the right in the last row, so both first
                // try the bottom-right slot; directions 2 and 4 keep -1 and scan from the first
                // row or column.
                switch (dir) {
                    case 1:
                        x = grid.columnCount - 1;
                        y = grid.getRowCount();
                        break;
                    case 3:
                        x = grid.columnCount;
                        y = grid.getRowCount() - 1;
                        break;
                }
            }
            switch (dir) {
                case 1: {
                    Panel item;
                    // Tries the item directly above, then every Panel in the rows above, nearest
                    // row first and right to left within a row; the first tryActivate that
                    // succeeds ends navigation with true.
                    if (y > 0 && (item = (Panel) (grid.getItem(x, y - 1))) != null) {
                        if (tryActivate(item, dir, cycle, loop)) {
                            return true;
                        }
                    }
                    for (int i = y, j; --i >= 0;) {
                        for (j = grid.columnCount; --j >= 0;) {
                            if (grid.getItem(j, i) instanceof Panel) {
                                if (tryActivate((Panel) (grid.getItem(j, i)), dir, cycle, loop)) {
                                    return true;
                                }
                            }
                        }
                    }
                    // A failed upward search runs once more as direction 3; with retry now false,
                    // a second failure returns false.
                    if (!retry) {
                        return false;
                    }
                    dir = 3;
                    grid = null;
                    retry = false;
                    continue;
                }
                case 2: {
                    Panel item;
                    // The neighbour below is tried only if that row exists, then the rows below
                    // from the nearest, left to right; a failure retries as direction 4.
                    if (y >= 0 && y < grid.getRowCount() - 1 && (item = (Panel) (grid.getItem(x, y + 1))) != null) {
                        if (tryActivate(item, dir, cycle, loop)) {
                            return true;
                        }
                    }
                    for (int i = y, j; ++i < grid.getRowCount();) {
                        for (j = 0; j < grid.columnCount; ++j) {
                            if (grid.getItem(j, i) instanceof Panel) {
                                if (tryActivate((Panel) (grid.getItem(j, i)), dir, cycle, loop)) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (!retry) {
                        return false;
                    }
                    dir = 4;
                    grid = null;
                    retry = false;
                    continue;
                }
                case 3: {
                    Panel item;
                    // Columns to the left, nearest first, each scanned from the bottom row up; a
                    // failure retries as direction 1.
                    if (x > 0 && (item = (Panel) (grid.getItem(x - 1, y))) != null) {
                        if (tryActivate(item, dir, cycle, loop)) {
                            return true;
                        }
                    }
                    for (int i = x, j; --i >= 0;) {
                        for (j = grid.getRowCount(); --j >= 0;) {
                            if (grid.getItem(i, j) instanceof Panel) {
                                if (tryActivate((Panel) (grid.getItem(i, j)), dir, cycle, loop)) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (!retry) {
                        return false;
                    }
                    dir = 1;
                    grid = null;
                    retry = false;
                    continue;
                }
                case 4:
                // Direction 9 is handled as 4: columns to the right, nearest first, each scanned
                // top to bottom; a failure retries as direction 2.
                case 9: {
                    Panel item;
                    if (x >= 0 && x < grid.columnCount - 1 && (item = (Panel) (grid.getItem(x + 1, y))) != null) {
                        if (tryActivate(item, dir, cycle, loop)) {
                            return true;
                        }
                    }
                    for (int i = x, j; ++i < grid.columnCount;) {
                        for (j = 0; j < grid.getRowCount(); ++j) {
                            if (grid.getItem(i, j) instanceof Panel) {
                                if (tryActivate((Panel) (grid.getItem(i, j)), dir, cycle, loop)) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (!retry) {
                        return false;
                    }
                    dir = 2;
                    grid = null;
                    retry = false;
                    continue;
                }
            }
            // Any other direction is refused.
            return false;
        }
    }

    @Override
    public final void onDetach(final BaseWidget child) {
        ObjectList/*<BaseWidget>*/ list;
        int i, limit = rows.size();
        // Searches rows from the last; only the first slot found holding child is set to null, and
        // the row itself is kept.
        while (--limit >= 0) {
            if ((list = (ObjectList/*<BaseWidget>*/) rows.get(limit)) == null) {
                continue;
            }
            if ((i = list.indexOf(child)) < 0) {
                continue;
            }
            list.set(i, null);
            return;
        }
    }

    @Override
    public final void onInvalidate() {
        // Drops all rows and calls copy2 on both slot maps, as layoutChildren does before
        // refilling them.
        rows.clear();
        columnSlots.copy2();
        rowSlots.copy2();
    }

    public final void addItem(final int index, final BaseWidget item) {
        // Each call appends a new row and stores item at column index of rows.current(), so two
        // calls fill two different rows.
        if (index >= columnCount) {
            throw new IllegalArgumentException(String.valueOf(index));
        }
        addRow(rows.size());
        ((ObjectList/*<BaseWidget>*/) rows.current()).set(index, item);
    }

    public final BaseWidget setItem(final int columnIndex, final int rowIndex, final BaseWidget item) {
        // Missing rows up to rowIndex are created first with empty slots: with two rows present
        // and rowIndex 4, addItem runs three times, adding rows 2, 3 and 4.
        if (rowLimit > 0 && rowIndex >= rowLimit) {
            throw new IllegalArgumentException(String.valueOf(rowIndex));
        }
        for (int i = rows.size(); i <= rowIndex; ++i) {
            addItem(columnIndex, null);
        }
        ((ObjectList/*<BaseWidget>*/) rows.get(rowIndex)).set(columnIndex, item);
        return item;
    }

    public final BaseWidget getItem(final int columnIndex, final int rowIndex) {
        final ObjectList/*<BaseWidget>*/ list;
        if ((list = getRow(rowIndex)) == null) {
            return null;
        }
        return (BaseWidget) (list.get(columnIndex));
    }

    private ObjectList/*<BaseWidget>*/ getRow(final int rowIndex) {
        // Row indices at or past the rows built so far give null.
        if (rowIndex >= rows.size()) {
            return null;
        }
        return (ObjectList/*<BaseWidget>*/) rows.get(rowIndex);
    }

    public final GridLayout addRow(final int rowIndex) {
        // A limit of 0 from the two-argument constructor makes every call throw, while a negative
        // limit never does.
        if (rowLimit >= 0 && rowIndex >= rowLimit) {
            throw new UnsupportedOperationException(String.valueOf(rowLimit));
        }
        // extend(columnCount) sizes the new row to one slot per column before it is inserted at
        // rowIndex.
        final ObjectList/*<BaseWidget>*/ row = new ObjectList/*<BaseWidget>*/(columnCount);
        row.extend(columnCount);
        rows.insertAt(rowIndex, row);
        return this;
    }

    public final int getRowCount() {
        if (rowLimit > 0) {
            return rowLimit;
        }
        return rows.size();
    }

    @Override
    public final void layoutChildren(
            final Canvas2 canvas, final Rect bounds, final ObjectList2/*<BaseWidget>*/ children) {
        // Two passes: columns fix x positions and widths, then rows fix y positions and heights;
        // the Rect comes in holding the space offered and leaves holding the space used.
        columnSlots.copy2();
        rowSlots.copy2();
        int dx = 0, dy = 0;
        int w = bounds.width;
        int h = bounds.height;
        bounds.setWidth(0);
        bounds.setHeight(0);
        BaseWidget child;
        // Each column's items are measured at the current dx with the width still free, and the
        // widest are kept; with items 40 and 60 wide the column becomes 60 wide, dx advances by 60
        // and w shrinks by 60.
        for (int i = 0, rowCount = getRowCount(), itemCount = columnCount; i < itemCount; ++i) {
            ObjectList/*<BaseWidget>*/ list = new ObjectList/*<BaseWidget>*/();
            int slotWidth = 0;
            for (int j = 0; j < rowCount; ++j) {
                if ((child = getItem(i, j)) != null) {
                    ViewHelper.paintChild(child, canvas, dx, 0, w, (byte) 1, h, (byte) 1);
                    if (list.isEmpty()) {
                        list.add(child);
                        slotWidth = child.bounds.width;
                    } else if (child.bounds.width > slotWidth) {
                        list.clear().add(child);
                        slotWidth = child.bounds.width;
                    } else if (child.bounds.width == slotWidth) {
                        list.add(child);
                    }
                }
            }
            // Every item in the column is then widened to the column width, keeping its measured
            // height.
            for (int j = 0; j < rowCount; ++j) {
                if ((child = getItem(i, j)) != null) {
                    ViewHelper.paintChildAt(child, canvas, child.bounds.x, child.bounds.y, slotWidth, child.bounds.height, false);
                }
            }
            // A column with no items takes no width and gets no slot entry.
            if (!list.isEmpty()) {
                columnSlots.putValue(i, list);
                dx += slotWidth;
                w -= slotWidth;
            }
        }
        // Rows follow by height without measuring again; each item moves to y dy and gets the row
        // height, keeping the width the column pass gave it.
        for (int i = 0, rowCount = getRowCount(), itemCount = columnCount; i < rowCount; ++i) {
            ObjectList/*<BaseWidget>*/ list = new ObjectList/*<BaseWidget>*/();
            int slotHeight = 0;
            for (int j = 0; j < itemCount; ++j) {
                if ((child = getItem(j, i)) != null) {
                    if (list.isEmpty()) {
                        list.add(child);
                        slotHeight = child.bounds.height;
                    } else if (child.bounds.height > slotHeight) {
                        list.clear().add(child);
                        slotHeight = child.bounds.height;
                    } else if (child.bounds.height == slotHeight) {
                        list.add(child);
                    }
                }
            }
            for (int j = itemCount; --j >= 0;) {
                if ((child = getItem(j, i)) != null) {
                    ViewHelper.paintChildAt(child, canvas, child.bounds.x, dy, child.bounds.width, slotHeight, true);
                }
            }
            if (!list.isEmpty()) {
                rowSlots.putValue(i, list);
                dy += slotHeight;
            }
        }
        bounds.setWidth(dx).setHeight(dy);
    }

    @Override
    public final boolean handleEvent(final Canvas2 canvas,
            final int type, final int w, final int h, final BaseWidget item) {
        // With no slots recorded from a layout, no local decision is possible.
        if (columnSlots.isEmpty() || rowSlots.isEmpty()) {
            return false;
        }
        final int u, v;
        select:
        {
            // Finds the item's column u and row v from the last row up; an item not in the grid
            // leaves the method with true and is not measured.
            for (int i = -1, limit = getRowCount(); --limit >= 0;) {
                if (getRow(limit) != null && (i = getRow(limit).indexOf(item)) >= 0) {
                    u = i;
                    v = limit;
                    break select;
                }
            }
            return true;
        }
        final int oldWidth = item.bounds.width;
        final int oldHeight = item.bounds.height;
        // Re-measures the item where it stands against the offered size; the checks below compare
        // with the sizes saved above.
        ViewHelper.paintChild(item, canvas, item.bounds.x, item.bounds.y, w, (byte) 1, h, (byte) 1);
        if (item.bounds.width == oldWidth) {
            if (!((ObjectList/*<BaseWidget>*/) columnSlots.get(Integer.valueOf(u))).contains(item)) {
                ((ObjectList/*<BaseWidget>*/) columnSlots.get(Integer.valueOf(u))).add(item);
            }
        } else {
            // A wider item would widen its column, so it is refused.
            if (item.bounds.width >= oldWidth) {
                return false;
            }
            // A narrower item that set its column width may leave the list only if another item
            // still holds that width: with A and B at 80 and A shrinking to 70, A is removed; if B
            // then shrinks, the list has one entry and false is returned.
            if (((ObjectList/*<BaseWidget>*/) columnSlots.get(Integer.valueOf(u))).contains(item)) {
                if (((ObjectList/*<BaseWidget>*/) columnSlots.get(Integer.valueOf(u))).size() == 1) {
                    return false;
                }
                ((ObjectList/*<BaseWidget>*/) columnSlots.get(Integer.valueOf(u))).remove(item);
            }
        }
        // Height is checked the same way against the row's list.
        if (item.bounds.height == oldHeight) {
            if (!((ObjectList/*<BaseWidget>*/) rowSlots.get(Integer.valueOf(v))).contains(item)) {
                ((ObjectList/*<BaseWidget>*/) rowSlots.get(Integer.valueOf(v))).add(item);
            }
        } else {
            if (item.bounds.height >= oldHeight) {
                return false;
            }
            if (((ObjectList/*<BaseWidget>*/) rowSlots.get(Integer.valueOf(v))).contains(item)) {
                if (((ObjectList/*<BaseWidget>*/) rowSlots.get(Integer.valueOf(v))).size() == 1) {
                    return false;
                }
                ((ObjectList/*<BaseWidget>*/) rowSlots.get(Integer.valueOf(v))).remove(item);
            }
        }
        // The accepted item is painted again at its old size, so it keeps filling its cell.
        ViewHelper.paintChildAt(item, canvas, item.bounds.x, item.bounds.y, oldWidth, oldHeight, true);
        return true;
    }

}
