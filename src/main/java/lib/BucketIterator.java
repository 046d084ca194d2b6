/*
 * Yields a table's keys slot by slot: hasNext moves index to the next slot whose row still has
 * unread keys and resets offset, and next reads the key at index and offset, then advances offset.
 */
package lib;

import java.util.Iterator;

final class BucketIterator implements Iterator {

    private BucketIterable owner;
    private int index, offset;

    BucketIterator(BucketIterable b) {
        owner = b;
        index = 0;
        offset = 0;
    }

    @Override
    public final boolean hasNext() {
        while (index < owner.owner.slots.length) {
            if (offset < owner.owner.rowOf(index)) return true;
            index += 1;
            offset = 0;
        }
        return false;
    }

    @Override
    public final Object next() {
        // Relies on a prior hasNext having moved index to a slot with keys left.
        return owner.owner.keyAt(index, offset++);
    }

}
