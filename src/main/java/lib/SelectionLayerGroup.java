/*
 * Collects GridBounds regions found on a Surface and answers membership and size queries over
 * them. computeRegions visits every (y, x) cell of the surface. For each cell the surface
 * contains, it flood-fills a BucketTable, builds a GridBounds from it, and queues that into
 * entries. Dimension queries go to the surface; collection and iteration queries go to entries,
 * and the iteration methods cast their results to GridBounds.
 */
package lib;

import java.util.Iterator;

public final class SelectionLayerGroup extends

  ContainerClean implements Bounded,

     Traversable, Holder, Counted, Canvas2 {

  private final Surface surface;
  public final LinkedBag entries;

  public SelectionLayerGroup(Surface surface) {
    this.entries = new WorkDeque();
    this.surface = surface;
  }

  public final SelectionLayerGroup computeRegions() {
    SelectionLayerGroup regions = this;
    // Rows come from getValue() and columns from getStep(), which is re-read for every row.
    int rows = regions.surface.getValue();
    for (int y = 0; y < rows; ++y) {
      int cols = regions.surface.getStep();
      for (int x = 0; x < cols; ++x) {
        if (regions.surface.contains(y, x)) {
          BucketTable filled = new BucketTable(2, 32);
          FloodFill.fill(filled, regions.surface, y, x, FloodFill.TRUE_MARKER);
          LinkedBag groups = regions.entries;
          GridBounds extra = GridBounds.create(regions.surface.getPainter(), filled);
          // drop the first empty sub-table found in each bucket
          int bucket = extra.cells.slots.length;
          // Buckets are walked from last to first, and slots from highest to lowest; the labelled
          // continue moves on when a bucket runs out of slots without finding an empty sub-table.
          scan: while (--bucket >= 0) {
            int slot = extra.cells.rowOf(bucket);
            do {
              if (--slot < 0) {
                continue scan;
              }
            } while (!((BucketTable) extra.cells.cell(bucket, slot)).isEmpty());
            extra.cells.remove(extra.cells.keyAt(bucket, slot));
          }
          // After the table-wide clear, the loop below clears each sub-table that rowOf still
          // reports for each bucket.
          extra.cells.clear();
          int bucket2 = extra.cells.slots.length;
          while (--bucket2 >= 0) {
            int slot = extra.cells.rowOf(bucket2);
            while (--slot >= 0) {
              ((BucketTable) extra.cells.cell(bucket2, slot)).clear();
            }
          }
          // Each start cell the surface contains adds one GridBounds to entries.
          groups.offer(extra);
        }
      }
    }
    return regions;
  }

  @Override
  public final boolean isSet(int y, int x) {
    // Returns true as soon as any region contains (y, x), and false for an empty group; arguments
    // are row then column.
    Iterator groups = this.entries.elements().iterator();

    do {
      if (!groups.hasNext()) {
        return false;
      }
    } while (!((GridBounds) groups.next()).contains(y, x));

    return true;
  }

  @Override
  public final boolean isEmpty() {
    return this.entries.isEmpty();
  }

  @Override
  public final int size() {
    return this.entries.size();
  }

  @Override
  public final void truncate(int size) {
    this.entries.truncate(size);
  }

  @Override
  public final int getMinimum() {
    return this.surface.getMinimum();
  }

  @Override
  public final int getMaximum() {
    return this.surface.getMaximum();
  }

  @Override
  public final int getValue() {
    return this.surface.getValue();
  }

  @Override
  public final int getStep() {
    return this.surface.getStep();
  }

  @Override
  public final Iterable elements() {
    return this.entries.elements();
  }

  @Override
  public final boolean equals(Object that) {
    if (that instanceof SelectionLayerGroup) {
      // Surfaces are compared by reference, so groups over distinct but equal surfaces never
      // match.
      return this.surface == ((SelectionLayerGroup) that).surface
           && this.entries.equals(((SelectionLayerGroup) that).entries);

    } else {
        return false;
    }
  }

  @Override
  public final Object nextValue() {
    // The casts throw ClassCastException if entries yields anything other than GridBounds.
    return (GridBounds) this.entries.nextValue();
  }

  @Override
  public final Object next() {
    return (GridBounds) this.entries.next();
  }

  @Override
  public final Object peekValue() {
    return (GridBounds) this.entries.peekValue();
  }

  @Override
  public final Object current() {
    return (GridBounds) this.entries.current();
  }
}
