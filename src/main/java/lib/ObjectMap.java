/*
 * Declares a key-value map contract: single and bulk insertion from an ObjectMap or a
 * java.util.Map, lookup, removal, copying, a read-only switch and key export.
 */
package lib;

import java.util.Map;

public interface ObjectMap extends Traversable {
   Object putValue(Object key, Object value);

   ObjectMap put(Object k, Object v);

   ObjectMap putAll(ObjectMap radioExport);

   ObjectMap putAllMap(Map labels);

   Object get(Object key);

   ObjectMap setReadOnly(boolean value);

   boolean containsKey(Object key);

   Object remove(Object token);

   int size();

   ObjectMap copy();

   boolean isEmpty();

   Object[] keysArray(Object[] keys_out);
}
