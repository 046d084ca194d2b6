/*
 * Narrows put and putAll to return SortedMap, and adds copy2 plus key and value iteration and
 * export.
 */
package lib;

public interface SortedMap extends ObjectMap {
   SortedMap put(Object key, Object value);

   SortedMap putAll(ObjectMap elements);

   SortedMap copy2();

   Iterable keys();

   Iterable values();

   Object[] valuesArray(Object[] values_out);
}
