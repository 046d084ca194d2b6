/*
 * Walks a HashedMap's buckets chain by chain and returns each entry's key. Before every hasNext
 * and next, skip moves past exhausted or empty chains.
 */
package lib;

import java.util.Iterator;

final class EntryIterator implements Iterator {

    private int bucket;
    private Iterator iterator;
    private HashedMap owner;

    EntryIterator(HashedMap m) {
        owner = m;
        // Starts at bucket zero, so buckets must hold at least one chain.
        iterator = ((EntryChain) owner.buckets.get(bucket = 0)).entries().iterator();
    }

    // moves past exhausted chains, including empty ones
    private void skip() {
        while (!iterator.hasNext() && bucket != owner.buckets.size()) {
            bucket += 1;
            // Returning here keeps get from being called with an index equal to size.
            if (bucket == owner.buckets.size()) return;
            iterator = ((EntryChain) owner.buckets.get(bucket)).entries().iterator();
        }
    }

    @Override
    public final boolean hasNext() {
        skip();
        return iterator.hasNext();
    }

    @Override
    public final Object next() {
        skip();
        return ((MapEntry) iterator.next()).key;
    }

    @Override
    public final void remove() {
        iterator.remove();
    }
}
