package lib;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;

/** This class is a map that uses an array of keys and an array of values
 *  and uses the same indexing for both arrays.
 */
public class ParallelArrayMap implements IntList
{
/**
 * size counts the used leading slots of both arrays. capacity is the first allocation length and
 * also the growth step.
 */
public int size;
private int capacity;
private Object[] keys;
private Object[] values;
private final PairComparer strategy;

public ParallelArrayMap (final int startCapacity, final PairComparer pairwise,
		Object[] keys, Object[] values, final int size)
{
	// The arrays are adopted without copying, and their first size keys must already be in search
	// order.
	if (startCapacity <= 0)
		throw new NegativeArraySizeException(String.valueOf(startCapacity));
	capacity = startCapacity;

	strategy = pairwise;
	if (keys == null) {
		if (values != null)
			throw new IllegalArgumentException();
		}
	else if (values == null)
		throw new IllegalArgumentException();
	else if (keys.length != values.length)
		throw new IllegalArgumentException();
	this.keys = keys;
	this.values = values;
	this.size = size;
	}

/** @param startCapacity > 0
 */
private ParallelArrayMap (final int startCapacity,
		final PairComparer pairwise)
	{ this(startCapacity, pairwise, null, null, 0); }

public ParallelArrayMap (int startCapacity)
	{ this(startCapacity, null); }

public ParallelArrayMap ()
	{ this(32); }

/** Creates an instance with arrays of {@code capacity} slots, typed like
 * this map's first key, and with its size set to {@code capacity}.
 */
private ParallelArrayMap newWithCapacity(int capacity) {
	ParallelArrayMap a;
	
	if (this.keys == null) {
		assert(this.size == 0);
		return new ParallelArrayMap(this.capacity, this.strategy,
				null, null, 0);
	}
	a = new ParallelArrayMap(this.capacity, this.strategy);
	if (size() > 0) {
		// insertAt allocates arrays of this.capacity slots, typed by the key's class. capacity is
		// therefore set to the requested length for this one call and then restored. For example,
		// 5 with a String key gives String[5] and Object[5].
		a.capacity = capacity;
		a.setEntry(this.keyAt(0), this.valueAt(0));
		// keysArray(null) returns the backing array itself, so this clears the slot that setEntry
		// filled.
		a.keysArray(null)[0] = null;
		a.values[0] = null;
		a.capacity = this.capacity;
	}
	// Size covers every slot so that a caller's arraycopy lands in counted slots. copyEntries
	// resets it to 0 when nothing is copied.
	a.size = capacity;
	return a;
}

/** @param elements True or False to copy the data
 * @return Copy with room for this.size elements, either empty
 * or containing this map's elements
 */
private ParallelArrayMap copyEntries (boolean elements)
{
	if (this.keys == null)
		return newWithCapacity(0);
	ParallelArrayMap a = newWithCapacity(this.size);
	if (elements) {
		System.arraycopy(this.keys, 0, a.keys, 0, this.size);
		System.arraycopy(this.values, 0, a.values, 0, this.size);
	}
	else
		a.size = 0;
	return a;
	}

/** Finds or adds a key-value pair.
 * <p>If this map has a <code>PairComparer</code> strategy, it is used to search.
 * If an existing pair has the same <code>key</code> value, its
 * value is replaced with <code>value</code>.
 * Otherwise, <code>key</code> and <code>value</code>
 * are added as a new pair in keys and values at a new index.
 * </p>
 * @return This map, possibly changed in content.
 */
public ParallelArrayMap setEntry(Object key, Object value)
{
	int at;
	
	if ((at = indexOf(key)) >= 0)
		this.values[at] = value;
	else insertAt(key, value, -1 - at);
	return this;
}
/** {@inheritDoc}
 * @see		#setEntry
 */
@SuppressWarnings("unchecked")
public Object putValue(final Object key, final Object value) {
	Object p;
	int i;
	
	if ((i = this.indexOf(key)) >= 0) {
		p = this.values[i];
		this.values[i] = value;
		return p;
	}
	insertAt(key, value, -1 - i);
	return null;
}
/** Like setEntry but only appends the elements.
 * @return This instance
 */
@SuppressWarnings("unchecked")
public final ParallelArrayMap append (Object key, Object value) {
	// No search is done here. The key must sort after every present key, or later binary searches
	// can miss it.
	insertAt(key, value, this.size);
	return this;
}
/** @return index of the key, or -1 - insertion index when absent
 */
public final int indexOf(final Object probe) {
	return ArrayUtils2.binarySearch(this.keys, this.size, probe, this.strategy);
}
public final int size2()
	{ return this.capacity; }
public final ParallelArrayMap trimToSize() {
	Object[] k2, v2;
	if (this.isEmpty())
		this.keys = this.values = null;
	else if (this.size != this.keys.length) {
		k2 = (Object[])Array.newInstance(
				this.keys.getClass().getComponentType(), this.size);
		v2 = (Object[])Array.newInstance(
				this.values.getClass().getComponentType(), k2.length);
		System.arraycopy(this.keys, 0, k2, 0, k2.length);
		System.arraycopy(this.values, 0, v2, 0, k2.length);
		this.keys = k2;
		this.values = v2;
		}
	return this;
	}

/** Change the capacity of the instance.
 * @param capacity &gt;= 0
 */
private void resizeArrays(int capacity) {
	// Only the first size slots are copied, so capacity must be at least size.
	Object[] k2, v2;
	v2 = new Object[capacity];
	System.arraycopy(this.values, 0, v2, 0, this.size);
	this.values = v2;
	k2 = (Object[])Array.newInstance(this.keys.getClass().getComponentType(),
			capacity);
	System.arraycopy(this.keys, 0, k2, 0, this.size);
	this.keys = k2;
	}
/** Put one item at one index of the list
 * @param key The value will go to keys[i]
 * @param value The value will go to values[i]
 */
protected final void insertAt(final Object key, final Object value, int at) {
	main: {
	int shiftSpace;
	
	// Each pass after finding the array full grows both arrays by capacity, for example 32 to 64,
	// and checks again. The first insert types the key array by the key's class, so that key must
	// not be null.
	for (;; this.resizeArrays(this.keys.length + this.capacity)) {
	if (this.keys == null) {
		this.keys = (Object[])Array.newInstance(key.getClass(), this.capacity);
		this.values = new Object[this.keys.length];
		break main;
		}
	if (this.keys.length == size)	// Array is full?
		continue;
	if (at == this.size)
		break;
	shiftSpace = this.size - at;
	System.arraycopy(this.keys, at, this.keys, at + 1, shiftSpace);
	System.arraycopy(this.values, at, this.values, at + 1, shiftSpace);
	break;
	}
	}
	this.values[at] = value;
	try {
		// A key whose class the array's component type rejects triggers a walk up the superclasses
		// until one accepts it. For example, String[] receiving an Integer becomes Object[]. The
		// exception is rethrown if no superclass accepts the key.
		this.keys[at] = key;
	} catch (final ArrayStoreException e) {
		Class c = this.keys.getClass().getComponentType();
		Class key2 = key.getClass();
		for (;;) {
			if ((c = c.getSuperclass()) == null)
				throw e;
			if (c.isAssignableFrom(key2))
				break;
			}
		Object[] a = (Object[])Array.newInstance(c, this.keys.length);
		System.arraycopy(this.keys, 0, a, 0, a.length);
		a[at] = key;
		this.keys = a;
	}
	++this.size;
}

@SuppressWarnings("unchecked")
public final Object get(final Object key) {
	int i;
	if ((i = this.indexOf(key)) >= 0)
		return this.valueAt(i);
	return null;
	}
public boolean equals (final Object other) {
	ParallelArrayMap p;
	if (other instanceof ParallelArrayMap) {
		p = (ParallelArrayMap)other;
		if (this.size != p.size)
			return false;
		if (this.size == 0)
			return true;
		// Copies are trimmed to size, so unused trailing slots never affect equality.
		if (ArrayUtils2.mismatchObjects(Arrays.copyOf(this.keys, this.size), Arrays.copyOf(p.keys, p.size)) != 0)
			return false;
		if (ArrayUtils2.mismatchObjects(Arrays.copyOf(this.values, this.size), Arrays.copyOf(p.values, p.size)) != 0)
			return false;
		return true;
		}
	return FlexMap.mapEquals(this, other);
	}
public final Iterable elements()
	{ return ProgressTracker.iterate(keys, size,
                                        RemoveAtOp.getInstance(), keys, this); }

public final Object[] keysArray(Object[] a) {
	// If a is null or too short, the backing key array is returned, trailing empty slots included,
	// and writes to it change this map.
	if (a != null && a.length >= this.size)
		System.arraycopy(this.keys, 0, a, 0, this.size);
	else a = this.keys;
	return a;
}
public final Object[] snapshot()
	{ return this.values;
	}
public final boolean containsKey (final Object key)
	{ return this.indexOf(key) >= 0; }
public Object remove(final Object key) {
	int i;
	if ((i = this.indexOf(key)) >= 0)
		return this.pop(i);
	return null;
}
public Object pop (int i) {
	Object value;
	int shiftSpace;
	
	if (i < this.size) {
		value = this.values[i];
		// i is pre-incremented to the slot after the removed one. The freed last slot is cleared
		// so that it keeps no reference.
		if ((shiftSpace = this.size - ++i) > 0) {
			System.arraycopy(this.keys, i, this.keys, i - 1, shiftSpace);
			System.arraycopy(this.values, i, this.values, i - 1, shiftSpace);
			}
		--this.size;
		this.keys[this.size] = this.values[this.size] = null;
	}
	else
		throw new IndexOutOfBoundsException(Integer.toString(i));
	return value;
	}
public final int size()
	{ return this.size; }
/**
 * Shrinks the size, clearing the dropped slots, or else
 * resizes the key and values arrays to the given size.
 */
public void truncate(int size) {
	int i;

	// A larger size only grows arrays that are already allocated and leaves size unchanged.
	// putAllFrom relies on this to pre-grow.
	if (size <= this.size) {
		for (i = size; i < this.size; i++)
			this.keys[i] = this.values[i] = null;
		this.size = size;
	} else if (this.keys != null)
		resizeArrays(size);
}
/** Remove all elements but keep unpaired, existing array capacity.
 * Future adds use this allocated capacity before allocating more.
 * @return This instance
 */
public ParallelArrayMap clearAll() {
	this.size = 0;
	if (this.keys != null) {
		Arrays.fill(this.keys, null);
		Arrays.fill(this.values, null);
	}
	return this;
}
public final boolean isEmpty ()
	{ return (this.size == 0); }
public Object keyAt(final int i)
	{ return this.keys[i]; }
public Object valueAt(final int i)
	{ return this.values[i]; }
public final ParallelArrayMap setValueAt(final int i, final Object v)
	{ this.values[i] = v; return this; }
@SuppressWarnings("unchecked")
public final ObjectMap putAllMap(final Map other) {
	FlexMap.putEntries((ObjectMap)this, other);
	return (ObjectMap)this;
}
@SuppressWarnings("unchecked")
public final ObjectMap putAll (final ObjectMap other)
{
	Object[] k, v;
	
	if (!(other instanceof IntList)) {
		FlexMap.putAllFrom((ObjectMap)this, other);
		return (ObjectMap)this;
		}
	IntList p;
	int n2, n = this.size;
	// The larger side's arrays are copied in bulk with room for both, and the smaller side is then
	// inserted pair by pair. For example, 3 own pairs and 10 incoming pairs give 13 slots.
	if (n < (n2=(p=(IntList)other).size())) {
		k = this.keys;
		v = this.values;
		this.keys = Arrays.copyOf(p.keysArray(null), n2 + n);
		this.values = Arrays.copyOf(p.snapshot(), n2 + n);
		this.size = p.size();
		for (n2=0; n2 < n; n2++)
			this.setEntry(k[n2], v[n2]);
		return (ObjectMap)this;
		}
	for (n = 0, n2 = p.size(); n < n2; ++n)
		this.setEntry(p.keyAt(n), p.valueAt(n));
	return (ObjectMap)this;
	}
public final IntList copy4()
	{ return this.trimToSize(); }
@SuppressWarnings("unchecked")
public ObjectMap copy()
	{ return this.clearAll(); }
@SuppressWarnings("unchecked")
public Collection2 copy3()
	{ return this.clearAll(); }
@SuppressWarnings("unchecked")
public ObjectMap put(final Object key, final Object value)
	{ return this.setEntry(key, value); }
@SuppressWarnings("unchecked")
public final ObjectMap setReadOnly(boolean elements)
	{ return this.copyEntries(elements); }
@SuppressWarnings("unchecked")
public final IntList withSortedView(boolean elements)
	{ return this.copyEntries(elements); }
@SuppressWarnings("unchecked")
public final IntList subList(int at)
	{ return this.newWithCapacity(at); }
}
