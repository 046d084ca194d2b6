package lib;

/**
 * The connected regions (8 neighbours) of the set cells of a {@link BitGrid}, one {@link GridBounds} each.
 */
final class RegionGraph {
    private final BitGrid grid;
    /** the regions */
    final ObjectList nodes = new ObjectList();

    RegionGraph(BitGrid grid) {
        this.grid = grid;
    }

    /** Flood-fills a copy of the grid from each set cell left, collecting one region per fill. */
    RegionGraph build() {
        final BitGrid work = grid.copy();
        final int w = work.getValue(), h = work.getStep();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (work.contains(x, y)) {
                    nodes.add(GridBounds.create(grid.getPainter(),
                            (BucketTable) FloodFill.fill(new BucketTable(3, 32), work, x, y, FloodFill.TRUE_MARKER)));
                }
            }
        }
        return this;
    }

    int size() {
        return nodes.size();
    }

    Iterable elements() {
        return nodes.elements();
    }
}
