/*
 * Adapts one existing Iterator to Iterable; every iterator() call returns that same instance.
 */
package lib;

import java.util.Iterator;

final class IteratorIterable implements Iterable {

    private final Iterator iterator;

    IteratorIterable(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public final Iterator iterator() {
        return iterator;
    }

}
