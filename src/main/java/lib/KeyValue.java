/*
 * Pairs a final key with a mutable value. copy builds a new pair from Concurrency.copyValue of
 * both fields.
 */
package lib;

public class KeyValue<K, V> {

    public final K key;
    public V value;

    public KeyValue(K k, V v) {
        key = k;
        value = v;
    }

    public KeyValue copy() {
        return new KeyValue(Concurrency.copyValue(key), Concurrency.copyValue(value));
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof KeyValue) {
            final KeyValue b = (KeyValue) that;
            // A null field matches only null; otherwise the argument's field's equals decides.
            return (b.key == null ? key == null : b.key.equals(key))
                    && (b.value == null ? value == null : b.value.equals(value));
        }
        return false;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }

}
