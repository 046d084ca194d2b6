/*
 * Iterator over no elements: hasNext is always false, while next and remove throw
 * UnsupportedOperationException.
 */
package lib;

import java.util.Iterator;

final class EmptyIterator implements Iterator
{
    @Override
    public final boolean hasNext()
    {
        return false;
    }

    @Override
    public final Object next()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }
}
