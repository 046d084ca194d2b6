/*
 * Iterator that forwards to a source, returning the key of each KeyValue element; remove removes
 * from the source.
 */
package lib;

import java.util.Iterator;

final class MappingIterator implements Iterator
{
    private final Iterator source;

    MappingIterator(final Iterator values)
    {
        source = values;
    }

    @Override
    public final boolean hasNext()
    {
        return source.hasNext();
    }

    @Override
    public final Object next()
    {
        // A non-KeyValue element raises ClassCastException.
        return ((KeyValue) source.next()).key;
    }

    @Override
    public final void remove()
    {
        source.remove();
    }
}
