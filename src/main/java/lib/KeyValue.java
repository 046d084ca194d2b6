package lib;

public class KeyValue {

    public final Object key;
    public Object value;

    public KeyValue(Object k, Object v) {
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
