/*
 * Bounded LinkedHashMap: whenever an insert lifts size above capacity, the eldest entry, by
 * insertion or access order, is dropped.
 */
package lib;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruCache extends LinkedHashMap
{
final int capacity;
public LruCache(int singleCapacity, boolean keepHighRate)
{
	super(singleCapacity, 0.75f, keepHighRate);
	capacity = singleCapacity;
	}
protected final boolean removeEldestEntry(final Map.Entry e)
	{ return ((size()) > capacity); }
}
