/*
 * Holds a set of integer cells and derives their bounding box. The cells sit in a table of rows
 * keyed by y, and each row is keyed by x. computeBounds scans every cell once and caches minX,
 * minY, maxX and maxY in boundsCache. Removing a cell through resize calls invalidate, which marks
 * the cache stale and forwards to the parent class. All of the size getters read from that cache.
 */
package lib;

public final class GridBounds extends IndexedGraph
{
    private final TaskPool grid;
    /**
     * A cell (x, y) exists when the row stored under y holds the key x.
     */
    final BucketTable cells;

    public static GridBounds create(final TaskPool grid, final BucketTable cells)
    {
        return new GridBounds(grid, cells);
    }

    private GridBounds(final TaskPool grid, final BucketTable cells)
    {
        this.grid = grid;
        this.cells = cells;
    }

    @Override
    public final TaskPool getPainter()
    {
        return grid;
    }

    @Override
    public final boolean contains(final int x, final int y)
    {
        final ObjectMap row;

        if ((row = (ObjectMap) cells.get(y)) != null && row.containsKey(x))
        {
            return true;
        }

        return false;
    }

    /**
     * Removes cell (x, y) if it is present and invalidates the cached bounds; a missing cell
     * changes nothing. The row stays in cells even when emptied, so its y still counts in
     * computeBounds.
     */
    @Override
    public final void resize(final int x, final int y)
    {
        final ObjectMap row;

        if ((row = (ObjectMap) cells.get(y)) != null && row.containsKey(x))
        {
            row.remove(Integer.valueOf(x));

            invalidate();

            return;
        }

        return;
    }

    // minX, minY, maxX, maxY; a negative first entry marks the cache as stale
    private final int[] boundsCache = new int[4];

    {
        boundsCache[0] = -1;
    }

    @Override
    protected final void invalidate()
    {
        boundsCache[0] = -1;

        super.invalidate();
    }

    /** @return the cells of the region as points */
    public final ObjectList getCells()
    {
        // Walks the slots of both tables from last to first, so points come out in table layout
        // order, not sorted by coordinate.
        final ObjectList points = new ObjectList();

        for (int row = cells.slots.length; --row >= 0;)
        {
            for (int entry = cells.rowOf(row); --entry >= 0;)
            {
                final int y = cells.keyAt(row, entry).intValue();
                final BucketTable columns = (BucketTable) cells.slots[row].valueAt(entry);

                for (int column = columns.slots.length; --column >= 0;)
                {
                    for (int val = columns.rowOf(column); --val >= 0;)
                    {
                        points.add(new Point2(columns.keyAt(column, val).intValue(), y));
                    }
                }
            }
        }

        return points;
    }

    /**
     * Returns the cache array itself, so a caller that writes into it changes the stored bounds.
     * For example, cells (3,5) and (7,2) give [3, 2, 7, 5].
     */
    public final int[] computeBounds()
    {
        if (boundsCache[0] < 0)
        {
            int minX = Integer.MAX_VALUE;
            // maxX and maxY start at 0, so they stay 0 when every coordinate is negative; an empty
            // region caches [MAX_VALUE, MAX_VALUE, 0, 0]. A negative minX leaves boundsCache[0]
            // below zero, so such a region is rescanned on every call.
            int maxX = 0;
            int minY = Integer.MAX_VALUE;
            int maxY = 0;

            int row = cells.slots.length;

            while (--row >= 0)
            {
                int entry = cells.rowOf(row);

                while (--entry >= 0)
                {
                    final int y;

                    minY = MathUtils.min((y = cells.keyAt(row, entry).intValue()), minY);
                    maxY = MathUtils.max(y, maxY);

                    final BucketTable columns;

                    int column = (columns = (BucketTable) cells.slots[row].valueAt(entry)).slots.length;

                    while (--column >= 0)
                    {
                        int val = columns.rowOf(column);

                        while (--val >= 0)
                        {
                            final int x;

                            minX = MathUtils.min((x = columns.keyAt(column, val).intValue()), minX);
                            maxX = MathUtils.max(x, maxX);
                        }
                    }
                }
            }

            boundsCache[0] = minX;
            boundsCache[1] = minY;
            boundsCache[2] = maxX;
            boundsCache[3] = maxY;
        }

        return boundsCache;
    }

    @Override
    public final int getMinimum()
    {
        return computeBounds()[0];
    }

    @Override
    public final int getMaximum()
    {
        // Index 1 holds minY.
        return computeBounds()[1];
    }

    @Override
    public final int getBottom()
    {
        return computeBounds()[3];
    }

    @Override
    public final int getValue()
    {
        // Width counts both ends: x from 3 to 7 gives 7 - 3 + 1 = 5.
        return computeBounds()[2] - computeBounds()[0] + 1;
    }

    @Override
    public final int getStep()
    {
        // Height is counted the same way: y from 2 to 5 gives 4.
        return computeBounds()[3] - computeBounds()[1] + 1;
    }
}
