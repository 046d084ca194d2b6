/*
 * Wraps a BucketTable so each for-each loop gets a fresh BucketIterator.
 */
package lib;

import java.util.Iterator;

final class BucketIterable implements Iterable {

    BucketTable owner;

    BucketIterable(BucketTable o) {
        owner = o;
    }

    @Override
    public final Iterator iterator() {
        return new BucketIterator(this);
    }
}
