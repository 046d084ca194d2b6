/*
 * Growable array list whose live elements are elements[0..size). growthHint is both the initial
 * capacity and the smallest step by which the backing array grows. Appends go to the end, and
 * current and next treat the end as a stack top. peekValue and nextValue read and remove at index
 * 0, shifting the rest left. get and set check only the upper bound, so a negative index fails
 * with the array's own ArrayIndexOutOfBoundsException. contains switches to a parallel scan for
 * lists of more than 1 << 20 elements.
 */
package lib;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class ObjectList implements ObjectList2
{
    private int growthHint;
    private Object[] elements;
    /**
     * Public and writable; any code that changes it directly must keep it within elements.length.
     */
    public int size = 0;

    private ObjectList(final int capacity, final Object[] elementData)
    {
        growthHint = capacity;
        elements = elementData;
    }

    public ObjectList(final int capacity)
    {
        this(capacity, new Object[capacity]);
    }

    public ObjectList()
    {
        this(32);
    }

    @Override
    public final boolean isEmpty()
    {
        if (size == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public final Object peekValue()
    {
        // Unlike nextValue, this throws IndexOutOfBoundsException on an empty list instead of
        // returning null.
        return get(0);
    }

    @Override
    public final Object nextValue()
    {
        if (isEmpty())
        {
            return null;
        }
        else
        {
            return removeAt(0);
        }
    }

    @Override
    public final int size()
    {
        return size;
    }

    /**
     * Shrinking clears the dropped slots; growing only reserves room and leaves size alone. With
     * size 5, truncate(2) nulls slots 2 to 4, while truncate(8) just ensures capacity for 3 more.
     */
    @Override
    public final void truncate(final int newSize)
    {
        final int delta;

        if ((delta = newSize - size) < 0)
        {
            Arrays.fill(elements, newSize, size, null);
            size = newSize;
        }
        else if (delta > 0)
        {
            ensureCapacity(delta);
        }
    }

    @Override
    public final Object current()
    {
        if (isEmpty())
        {
            return null;
        }
        else
        {
            return get(size - 1);
        }
    }

    @Override
    public final Object next()
    {
        if (isEmpty())
        {
            return null;
        }
        else
        {
            return removeAt(size - 1);
        }
    }

    @Override
    public final Iterable elements()
    {
        return ProgressTracker.iterate(elements, size, SingletonOp.getInstance(), this, Boolean.TRUE);
    }

    // Grows the backing array by at least growthHint slots when it is too small.
    private void ensureCapacity(final int numNewItems)
    {
        // Example: with size 10, length 10 and growthHint 32, ensureCapacity(1) grows the array to
        // 42 slots and ensureCapacity(50) grows it to 60.
        final int oldSize;
        final int newMinSize = (oldSize = size) + numNewItems;

        if (elements.length < newMinSize)
        {
            final int newCapacity = oldSize + MathUtils.max(numNewItems, growthHint);

            elements = Arrays.copyOf(elements, newCapacity);
        }
    }

    /**
     * Does no bounds check of its own; insertAt validates the index and addAll passes indexes that
     * start at size.
     */
    private void insertAt2(final int index, final Object item)
    {
        ensureCapacity(1);

        final int numMoved;

        if ((numMoved = size - index) > 0)
        {
            System.arraycopy(elements, index, elements, index + 1, numMoved);
        }

        elements[index] = item;
        ++size;
    }

    public final ObjectList append(final Object item)
    {
        ensureCapacity(1);
        elements[size++] = item;

        return this;
    }

    public final ObjectList appendAll(final Iterable p)
    {
        if (p instanceof Collection)
        {
            final Collection c = (Collection) p;

            // Capacity for the whole collection is reserved once, so the loop writes slots
            // directly.
            ensureCapacity(c.size());

            for (final Object item : c)
            {
                elements[size++] = item;
            }

            return this;
        }

        for (final Object item : p)
        {
            append(item);
        }

        return this;
    }

    /**
     * Example: with size 3, extend(2) gives size 5 with slots 3 and 4 set to null.
     */
    public final ObjectList extend(final int minIncrement)
    {
        ensureCapacity(minIncrement);

        final int newMaxSize;

        Arrays.fill(elements, size, (newMaxSize = size + minIncrement), null);
        size = newMaxSize;

        return this;
    }

    @Override
    public final Object get(final int index)
    {
        if (index >= size)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        return elements[index];
    }

    @Override
    public final boolean contains(final Object item)
    {
        // Large lists are scanned in parallel; the probe stops the scan by throwing.
        if (size > 1 << 20 && item != null)
        {
            // found is passed into the parallel run and its single slot is read as the answer; a
            // null item goes to indexOf instead.
            final boolean[] found = new boolean[1];

            try
            {
                Concurrency.runParallel(0, size, 1, null, new EqualityProbe(item),
                        elements, found, 0);
            }
            catch (final IndexOutOfBoundsException ioobe)
            {
            }

            return found[0];
        }

        return indexOf(item) >= 0;
    }

    @Override
    public final int indexOf(final Object item)
    {
        // Searches only the first size slots, so leftover entries past the end are never matched.
        return ArrayUtils2.indexOf(elements, size, item);
    }

    @Override
    public final boolean remove(final Object item)
    {
        final int index;

        if ((index = indexOf(item)) < 0)
        {
            return false;
        }

        removeAt(index);

        return true;
    }

    @Override
    public final Object removeAt(final int index)
    {
        // get validates the index first. Removing index 1 of 4 lowers size to 3 and copies slots 2
        // and 3 down to 1 and 2.
        final Object oldVal = get(index);

        if (index == size - 1)
        {
            elements[index] = null;
            --size;
        }
        else
        {
            --size;
            System.arraycopy(elements, index + 1, elements, index, size - index);
        }

        return oldVal;
    }

    @Override
    public final Object[] toArray(Object[] a)
    {
        // An array that is too short is replaced by a new one of the same component type; a longer
        // one keeps its slots past size untouched.
        if (a.length < size)
        {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        }

        System.arraycopy(elements, 0, a, 0, size);
        return a;
    }

    @Override
    public final int growthHint()
    {
        return growthHint;
    }

    @Override
    public final ObjectList2 addAll(final Traversable p)
    {
        // index starts at size, so every path appends at the end.
        int index = size;

        if (index < 0 || index > size)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        if (p instanceof ObjectList)
        {
            final ObjectList source = (ObjectList) p;

            if (index == size)
            {
                final Object[] a = source.elements;
                final int numNew = source.size();

                ensureCapacity(numNew);
                System.arraycopy(a, 0, elements, size, numNew);

                size += numNew;
                return this;
            }

            final int numNew = source.size();

            ensureCapacity(numNew);
            System.arraycopy(elements, index, elements, index + numNew, size - index);
            System.arraycopy(source.elements, 0, elements, index, numNew);

            size += numNew;
            return this;
        }

        if (p instanceof Sized)
        {
            final int numNew = ((Sized) p).size();

            ensureCapacity(numNew);

            if (index == size)
            {
                for (final Object item : p.elements())
                {
                    elements[size++] = item;
                }

                return this;
            }

            System.arraycopy(elements, index, elements, index + numNew, size - index);

            for (final Object item : p.elements())
            {
                elements[index++] = item;
            }

            size += numNew;
            return this;
        }

        // Any other Traversable is inserted one item at a time, and each insert grows the array as
        // needed.
        for (final Object item : p.elements())
        {
            insertAt2(index, item);
            index++;
        }

        return this;
    }

    @Override
    public final ObjectList2 unmodifiable()
    {
        if (!isEmpty())
        {
            // Sorts the live elements in place with a null PairComparer and returns this same
            // list, which stays modifiable.
            ArrayUtils2.sort(elements, size, (PairComparer) null);
        }

        return this;
    }

    @Override
    public final ObjectList2 trim()
    {
        // Shrinks the backing array to exactly size; the next append then grows it by growthHint.
        if (elements.length > size)
        {
            final Object[] trimmed = new Object[size];

            System.arraycopy(elements, 0, trimmed, 0, size);

            elements = trimmed;
        }

        return this;
    }

    @Override
    public final ObjectList2 clear()
    {
        // Nulls the whole backing array but keeps its length.
        Arrays.fill(elements, null);

        size = 0;

        return this;
    }

    @Override
    public final ObjectList2 set(final int index, final Object value)
    {
        if (index >= size)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        elements[index] = value;

        return this;
    }

    @Override
    public final ObjectList2 add(final Object value)
    {
        return append(value);
    }

    @Override
    public final ObjectList2 insertAt(final int index, final Object value)
    {
        if (index < 0 || index > size)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        insertAt2(index, value);

        return this;
    }

    @Override
    public final ObjectList2 copy()
    {
        final ObjectList copy;

        (copy = new ObjectList(growthHint)).elements = Arrays.copyOf(elements, elements.length);

        // The copy has its own backing array of the same length, but the element objects are
        // shared with this list.
        copy.size = size;

        return copy;
    }
}
