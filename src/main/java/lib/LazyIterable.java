/*
 * Returns a new EmptyIterator on every call to iterator.
 */
package lib;

import java.util.Iterator;

public final class LazyIterable implements Iterable {

    public final Iterator iterator() {
        return new EmptyIterator();
    }
}
