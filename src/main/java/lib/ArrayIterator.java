/*
 * Walks the first size slots of an array in order and hands removal to a ValueFormatter callback,
 * whose Integer result becomes the new bound.
 */
package lib;

import java.util.Iterator;

final class ArrayIterator implements Iterator {

    private final Object[] items;
    private final ValueFormatter remover;
    private final Object first;
    private final Object second;

    private int index;
    private int size;

    ArrayIterator(int size, Object[] items, ValueFormatter remover,
            Object first, Object second) {
        this.items = items;
        this.remover = remover;
        this.first = first;
        this.second = second;
        this.index = 0;
        this.size = size;
    }

    public final boolean hasNext() {
        return this.index < this.size;
    }

    public final Object next() {
        return this.items[this.index++];
    }

    /**
     * Steps index back to the slot last returned and passes it, with first and second, to the
     * remover. The unboxed result replaces size, so hasNext sees the new range, and if the remover
     * shifts later items down, next reads the item that moved into that slot.
     */
    public final void remove() {
        this.size = (Integer) this.remover.format(
            --this.index, this.first, this.second);
    }
}
