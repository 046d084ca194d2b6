/*
 * Wraps one java.util.Map, chosen by a numeric kind code at construction, and forwards the lookup,
 * insert, removal and iteration calls to it. Static helpers putAllFrom, putEntries and mapEquals
 * copy and compare entries for any ObjectMap. They walk Grid and IntList maps by position and fall
 * back to key lookup for the rest. copy(boolean) rebuilds a backing map of the same class, with or
 * without the entries.
 */
package lib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** This class uses java.util.Map objects as its backing field, 
 * so any constructor needs to build a Map.
 */
public class FlexMap implements SortedMap
{
/**
 * Kind code actually in use; any code the constructor does not list is stored as 1, a HashMap.
 */
public byte kind;
public final Map map;

private FlexMap(int mapKind, int capacity, char forceOverload)
{
	// A non-positive capacity, such as the -1 that FlexMap(int) passes, becomes 16; kinds 8 and 9
	// ignore capacity entirely.
	if (capacity <= 0)
		capacity = 16;
	// Kinds 4 and 6 are LinkedHashMaps in insertion and access order, 5 and 7 are LruCaches
	// bounded by capacity in those same orders, 8 and 9 are sorted, and 11 is concurrent.
	switch (mapKind) {
		case 4:
			map = new LinkedHashMap(capacity);
			break;
		case 5:
			map = new LruCache(capacity, false);
			break;
		case 11:
			map = new ConcurrentHashMap(capacity);
			break;
		case 6:
			map = new LinkedHashMap(capacity, 0.75f, true);
			break;
		case 7:
			map = new LruCache(capacity, true);
			break;
		case 9:
			map = new ConcurrentSkipListMap();
			break;
		case 8:
			map = new TreeMap();
			break;
		// Any other code, for example the -1 from FlexMap(), gives a HashMap and is normalized to
		// kind 1.
		default:
			map = new HashMap(capacity);
			mapKind = 1;
	}
	kind = (byte)mapKind;
}
/**
 * Reaches the char constructor through the private byte overload; the trailing parameter only
 * keeps the signatures apart.
 */
public FlexMap(int kind, int capacity)
{
	this(kind, capacity, (byte)0);
}
private FlexMap(int kind, int capacity, byte forceOverload)
{
	this(kind, capacity, '\0');
}

public FlexMap(int kind)
	{ this(kind, -1); }
public FlexMap()
	{ this(-1); }

@SuppressWarnings("unchecked")
public String toString ()
	{ return map.toString(); }

@SuppressWarnings("unchecked")
static public void putAllFrom (final ObjectMap target, final ObjectMap src)
{
	// Sized targets have truncate called with the combined size before any entry is copied.
	if (target instanceof Sized)
		((Sized)target).truncate(target.size() + src.size());
	// Grid sources are walked with both column and row counting down, taking get(i,j) as the key
	// and cell(i,j) as the value.
	if (src instanceof Grid) {
		Grid v;
		int i = (v = (Grid)src).columnCount();
		while (--i >= 0) {
			int j = v.rowOf(i);
			while (--j >= 0) {
				target.put(v.get(i,j), v.cell(i,j));
			}
		}
		return;
	}
	// IntList sources are copied by ascending index, pairing keyAt(j) with valueAt(j).
	if (src instanceof IntList) {
		IntList i;
		int n = (i = (IntList)src).size();
		for (int j = 0; j < n; j++) {
			target.put(i.keyAt(j), i.valueAt(j));
		}
		return;
	}
	if (src instanceof EntryChain) {
		for (KeyValue e : (Iterable<KeyValue>)((EntryChain)src).entries())
			target.putValue(e.key, e.value);
		return;
	}
	// Each bucket of a HashedMap is treated as an EntryChain, and its KeyValue pairs go through
	// putValue.
	if (src instanceof HashedMap) {
		HashedMap v;
		int i = (v=(HashedMap)src).buckets.size();
		while (--i >= 0) {
			for (KeyValue e : (Iterable<KeyValue>)((EntryChain)v.buckets.get(i)).entries())
				target.putValue(e.key, e.value);
		}
		return;
	}

	// Fallback for other sources: each key from elements() is looked up with get.
	for (Object k : src.elements())
		target.put(k, src.get(k));
}

@SuppressWarnings("unchecked")
static void putEntries(ObjectMap map, Map add) {
	Iterator i;

	if (map instanceof Sized)
		((Sized)map).truncate(map.size() + add.size());
	for (i = add.entrySet().iterator(); i.hasNext();) {
		Map.Entry e = (Map.Entry)i.next();
		map.put(e.getKey(), e.getValue());
	}
}

@SuppressWarnings("unchecked")
static boolean mapEquals (ObjectMap map, Object other)
{
	Object o;
	Iterator i;
	
	// containsKey is checked before the values because get returns null both for a missing key and
	// for a null value; {a=null} against {b=null} has equal sizes but fails on a.
	if (other instanceof Map) {
		Map other2 = (Map)other;
		if (map.size() != other2.size())
			return false;
		if (map instanceof IntList) {
			IntList p = (IntList)map;
			for (int i2 = 0, n = p.size(); i2 < n; i2++) {
				if (!other2.containsKey(p.keyAt(i2)))
					return false;
				o = p.get(p.keyAt(i2));
				Object e = other2.get(p.keyAt(i2));
				if (o == null && e != null)
					return false;
				if (o != null && !(o.equals(e)))
					return false;
			}
			return true;
		}
		for (i = map.elements().iterator(); i.hasNext(); ) {
			Object key = i.next();
			if (!other2.containsKey(key))
				return false;
			o = map.get(key);
			Object e = other2.get(key);
			if (o == null && e != null)
				return false;
			if (o != null && !(o.equals(e)))
				return false;
		}
		return true;
	}
	if (other instanceof ObjectMap) {
		ObjectMap other2 = (ObjectMap)other;
		if (map.size() != other2.size())
			return false;
		Object k;
		// Two Grids are compared cell by cell at the same column and row, so equal entries laid
		// out differently compare unequal; a Grid against another ObjectMap looks each key up
		// instead.
		if (map instanceof Grid) {
			if (other2 instanceof Grid) {
				Grid a, b;
				a = (Grid)map;	b = (Grid)other2;
				for (int col = 0, n = a.columnCount(); col < n; col++) {
					for (int row = 0, m = a.rowOf(col); row < m; row++) {
						if (!a.get(col,row).equals(b.get(col,row)))
							return false;
						if (a.cell(col,row) == null && b.cell(col,row) != null)
							return false;
						if (a.cell(col,row) != null && !a.cell(col,row).equals(b.cell(col,row)))
							return false;
					}
				}
				return true;
			}
			Grid a = (Grid)map;
			for (int col = 0, n = a.columnCount(); col < n; col++) {
				for (int row = 0, m = a.rowOf(col); row < m; row++) {
					k = a.get(col,row);
					o = a.cell(col,row);
					Object e = other2.get(k);
					if (o == null) {
						if (e != null)
							return false;
						if (!other2.containsKey(k))
							return false;
					}
					else if (!o.equals(e))
						return false;
				}
			}
			return true;
		}
		else if (map instanceof IntList) {
			// Two IntLists are compared index by index, so the same pairs in a different order
			// give false.
			if (other2 instanceof IntList) {
				IntList a, b;
				a = (IntList)map;	b = (IntList)other2;
				for (int n = 0, m = a.size(); n < m; n++) {
					if (!a.keyAt(n).equals(b.keyAt(n)))
						return false;
					if (a.valueAt(n) == null && b.valueAt(n) != null)
						return false;
					if (a.valueAt(n) != null && !a.valueAt(n).equals(b.valueAt(n)))
						return false;
				}
				return true;
			}
			IntList a = (IntList)map;
			for (int n = 0, m = a.size(); n < m; n++) {
				k = a.keyAt(n);
				o = a.valueAt(n);
				Object e = other2.get(k);
				if (o == null) {
					if (e != null)
						return false;
					if (!other2.containsKey(k))
						return false;
				}
				else if (!o.equals(e))
					return false;
			}
			return true;
		}
		
		for (i = map.elements().iterator(); i.hasNext(); ) {
			Object key = i.next();
			if (!other2.containsKey(key))
				return false;
			o = map.get(key);
			Object e = other2.get(key);
			if (o == null && e != null)
				return false;
			if (o != null && !o.equals(e))
				return false;
		}
		return true;
	}
	return false;
	}

@SuppressWarnings("unchecked")
public final FlexMap putChained (final Object k, final Object v)
	{ putValue(k, v); return this; }
@SuppressWarnings("unchecked")
public final Object putValue (final Object k, final Object v)
	{ return map.put(k, v); }

@SuppressWarnings("unchecked")
public final FlexMap putAllMap (final Map other)
	{ map.putAll(other); return this; }
@SuppressWarnings("unchecked")
private FlexMap mergeFrom (final ObjectMap other)
	{
	// A FlexMap source is copied straight from its backing map with Map.putAll, skipping the type
	// dispatch in putAllFrom.
	if (other instanceof FlexMap)
		{ map.putAll((Map)(((FlexMap)other).map)); return this; }
	putAllFrom(this, other);
	return this;
	}

@SuppressWarnings("unchecked")
private FlexMap clearSelf()
	{ map.clear(); return this; }
@SuppressWarnings("unchecked")
public final FlexMap copy(boolean keep)
{
	FlexMap g;
	Class c;
	
	// The kind is rebuilt from the backing map's runtime class, so an access-ordered
	// LinkedHashMap, kind 6, comes back as kind 4; an LruCache keeps its kind and capacity.
	if ((c = map.getClass()) == HashMap.class)
		g = new FlexMap(1);
	else if (c == ConcurrentHashMap.class)
		g = new FlexMap(11);
	else if (c == LinkedHashMap.class)
		g = new FlexMap(4);
	else if (c == TreeMap.class)
		g = new FlexMap(8);
	else if (c == ConcurrentSkipListMap.class)
		g = new FlexMap(9);
	else if (map instanceof LruCache)
		g = new FlexMap(kind, ((LruCache) map).capacity);
	else
		throw new IllegalArgumentException(c.getName());
	// With keep, entries are copied with putAll, and a copied LruCache drops entries again beyond
	// the same capacity.
	if (keep)
		((Map)g.map).putAll(map);
	return g;
	}
@SuppressWarnings("unchecked")
public boolean equals (final Object other)
{
	// A FlexMap or plain Map is compared through Map.equals on the backing map; other objects go
	// through mapEquals.
	if (other instanceof FlexMap)
		return (map.equals(((FlexMap)other).map));
	if (other instanceof Map)
		return (map.equals((Map)other));
	return mapEquals(this, other);
	}

/**
 * Yields Map.Entry objects, not bare keys; elements() gives the keys.
 */
@SuppressWarnings("unchecked")
public final Iterable keys()
	{ return map.entrySet(); }
@SuppressWarnings("unchecked")
public final boolean containsKey (final Object k)
	{ return map.containsKey(k); }
@SuppressWarnings("unchecked")
public final Object get (final Object key)
	{ return map.get(key); }
@SuppressWarnings("unchecked")
public final Object remove (final Object key)
	{ return map.remove(key); }
@SuppressWarnings("unchecked")
public final int size()
	{ return map.size(); }
@SuppressWarnings("unchecked")
public final boolean isEmpty()
	{ return map.isEmpty(); }
@SuppressWarnings("unchecked")
public final Iterable elements()
	{ return map.keySet(); }
@SuppressWarnings("unchecked")
public final Iterable values()
	{ return map.values(); }
/**
 * Follows Collection.toArray: the given array is filled if large enough, otherwise a new one of
 * its type is returned.
 */
@SuppressWarnings("unchecked")
public final Object [] keysArray (Object[] a)
	{ return map.keySet().toArray(a); }
@SuppressWarnings("unchecked")
public final Object [] valuesArray (Object[] a)
	{ return map.values().toArray(a); }
@SuppressWarnings("unchecked")
public final SortedMap putAll (final ObjectMap other)
	{ return (SortedMap)mergeFrom(other); }
/**
 * Both copy() and copy2() empty this map through clearSelf and return this same instance.
 */
@SuppressWarnings("unchecked")
public final ObjectMap copy ()
	{ return clearSelf(); }
@SuppressWarnings("unchecked")
public final SortedMap copy2 ()
	{ return clearSelf(); }
@SuppressWarnings("unchecked")
public final SortedMap put (final Object key, final Object value)
	{ return putChained(key, value); }
/**
 * Returns a new FlexMap from copy(keep), empty unless keep is true.
 */
@SuppressWarnings("unchecked")
public final ObjectMap setReadOnly (boolean keep)
	{ return (ObjectMap)copy(keep); }
}
