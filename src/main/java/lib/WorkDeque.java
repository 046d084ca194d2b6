/*
 * Wraps a java.util.Deque behind the Deque2 interface. It uses a LinkedBlockingDeque when blocking
 * is asked for or a positive capacity is given, and a LinkedList otherwise. Queue-style calls read
 * from the head and offer at the tail, current and next work at the tail, and push and contains3
 * insert at the head. getAt and push cast the deque to BlockingDeque, so on a LinkedList-backed
 * instance they throw ClassCastException.
 */
package lib;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class WorkDeque implements LinkedBag
{
    private final Deque deque;
    private final int capacity;

    /**
     * Example: WorkDeque() is (false, -1) and gets a LinkedList; (true, 0) gets an unbounded
     * LinkedBlockingDeque; any positive capacity gets a bounded one.
     */
    public WorkDeque(final boolean blocking, final int capacity)
    {
        this.capacity = capacity;

        if (capacity > 0 || blocking)
        {
            deque = capacity > 0 ? new LinkedBlockingDeque(capacity) : new LinkedBlockingDeque();
        }
        else
        {
            deque = new LinkedList();
        }
    }

    public WorkDeque()
    {
        this(false, -1);
    }

    @Override
    public final String toString()
    {
        return deque.toString();
    }

    @Override
    public final int capacity()
    {
        return capacity;
    }

    @Override
    public final Deque2 pushAll(final Iterable p)
    {
        // Items are offered one by one, and an IllegalStateException signals that a bounded deque
        // refused one; items offered before it stay queued. For a Collection,
        // LinkedBlockingDeque.addAll throws IllegalStateException itself when full.
        if (!(p instanceof Collection))
        {
            for (final Object item : p)
            {
                if (!offer(item))
                {
                    throw new IllegalStateException();
                }
            }
        }
        else
        {
            deque.addAll((Collection) p);
        }

        return this;
    }

    @Override
    public final Deque2 clear()
    {
        deque.clear();
        return this;
    }

    @Override
    public final boolean contains2(final Object item)
    {
        return deque.contains(item);
    }

    @Override
    public final boolean equals(final Object o)
    {
        return QueueStore.contentEquals(this, o);
    }

    @Override
    public final boolean isEmpty()
    {
        return deque.isEmpty();
    }

    @Override
    public final Object peekValue()
    {
        return deque.peek();
    }

    @Override
    public final Object nextValue()
    {
        return deque.poll();
    }

    @Override
    public final Object getAt(final long timeout)
    {
        try
        {
            // A timeout of 0 waits indefinitely; otherwise poll waits up to timeout milliseconds
            // and returns null if nothing arrives. An InterruptedException comes out unchecked
            // through rethrow.
            if (timeout == 0)
            {
                return ((BlockingDeque) deque).takeFirst();
            }
            else
            {
                return ((BlockingDeque) deque).poll(timeout, TimeUnit.MILLISECONDS);
            }
        }
        catch (final Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object current()
    {
        return deque.peekLast();
    }

    @Override
    public final Object next()
    {
        return deque.pollLast();
    }

    @Override
    public final boolean offer(final Object item)
    {
        return deque.offer(item);
    }

    @Override
    public final Deque2 push(final Object item) throws InterruptedException
    {
        // timeout is fixed at 0, so putFirst is used, and it waits while a bounded deque is full.
        final long timeout = 0;

        if (timeout == 0)
        {
            ((BlockingDeque) deque).putFirst(item);
        }
        else
        {
            ((BlockingDeque) deque).offer(item, timeout, TimeUnit.MILLISECONDS);
        }

        return this;
    }

    @Override
    public final boolean contains3(final Object item)
    {
        // Inserts at the head and returns false when a bounded deque is full.
        return deque.offerFirst(item);
    }

    @Override
    public final boolean contains(final Object item)
    {
        // Removes the first occurrence of item and reports whether one was found.
        return deque.remove(item);
    }

    @Override
    public final int size()
    {
        return deque.size();
    }

    @Override
    public final void truncate(final int newSize)
    {
        // Removes from the tail: size 5 with newSize 2 polls 3 items, and a newSize at or above
        // size removes nothing.
        int delta = size() - newSize;

        while (--delta >= 0)
        {
            next();
        }
    }

    @Override
    public final Object[] toArray(final Object[] container)
    {
        return deque.toArray(container);
    }

    @Override
    public final Iterable elements()
    {
        // Returns the backing deque itself, so changes made through it show in this object.
        return deque;
    }

    @Override
    public final Deque2 setSorted(final boolean copyContents)
    {
        // Builds a new deque of the same kind and capacity and copies the contents only when
        // asked; no ordering is applied.
        final WorkDeque copy = new WorkDeque(deque instanceof BlockingDeque, capacity);

        if (copyContents)
        {
            copy.deque.addAll(deque);
        }

        return copy;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // The cast to T is erased, so the throwable propagates unchanged. The RuntimeException
        // return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
