/*
 * Untyped KeyValue whose key EntryIterator reads from each chain entry.
 */
package lib;

public class MapEntry extends KeyValue {

    public MapEntry(Object k, Object v) {
        super(k, v);
    }

}
