/*
 * Iterable yielding keys of KeyValue elements; every iterator wraps the same source, so iterations
 * share one position.
 */
package lib;

import java.util.Iterator;

public final class IteratorIterable2 implements Iterable
{
    private final Iterator iterator;

    public IteratorIterable2(final Iterator iterator)
    {
        this.iterator = iterator;
    }

    @Override
    public final Iterator iterator()
    {
        return new MappingIterator(iterator);
    }
}
