/*
 * Gives out iterators over the first size slots of a shared array. Each iterator also gets the
 * same remover callback and the two extra objects, which it passes to the remover when an item is
 * removed.
 */
package lib;

import java.util.Iterator;

final class ArrayIterable implements Iterable {

    private final Object[] items;
    private final int size;
    private final ValueFormatter remover;
    private final Object first;
    private final Object second;

    ArrayIterable(Object[] items, int size, ValueFormatter remover,
            Object first, Object second) {
        this.items = items;
        this.size = size;
        this.remover = remover;
        this.first = first;
        this.second = second;
    }

    /**
     * Each call starts a fresh iterator at index 0 over the same backing array, so several
     * iterators see each other's removals.
     */
    public final Iterator iterator() {
        return new ArrayIterator(
            this.size, this.items, this.remover,
            this.first, this.second);
    }
}
