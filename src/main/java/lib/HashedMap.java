/*
 * A hash map in two layers: store maps each int from the Hasher to an index into buckets, and
 * buckets holds one EntryChain per distinct hash for the keys that share it. putValue, get,
 * containsKey and remove all hash the key, look up the chain index in store, then scan that chain
 * with equals. size is a running count that putValue and remove update. writeTo and readMap
 * serialize the hasher's class name, the size, the store and the buckets in that order.
 */
package lib;

import java.util.Iterator;
import java.util.Map;

public class HashedMap implements ObjectMap {

    // maps a hash to the index of its chain in buckets
    private final Collection2 store;
    /**
     * Index i here stays meaningful only while store maps some hash to i.
     */
    final ObjectList2 buckets;
    /**
     * readMap rebuilds it by class name with newInstance, so its class needs an accessible
     * no-argument constructor.
     */
    public final Hasher hasher;
    /**
     * Stays 0 on the public path until putValue adds entries.
     */
    private int size = 0;

    public static ValueWriter writeTo(HashedMap m, ValueWriter o) {
        o.writeString(m.hasher.getClass().getName());
        o.writeInt(m.size);
        o.writeObject(m.store);
        o.writeObjectArray(m.buckets);
        return o;
    }

    public static HashedMap readMap(ValueReader m, int r, int l) {
        try {
            final Hasher h;
            // Any failure here, including checked reflection exceptions, is rethrown unchanged
            // through rethrow.
            h = (Hasher) Class.forName(m.readString(l)).newInstance();
            int s = m.readInt();
            Collection2 ss = (Collection2) m.readObject(r, l);
            ObjectList b = new ObjectList();
            m.readObjectArray(b, r, l);
            return new HashedMap(ss, b, h, s);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private HashedMap(Collection2 s, ObjectList2 b, Hasher h, int c) {
        store = s;
        buckets = b;
        hasher = h;
        size = c;
    }

    private HashedMap(Grid g, Hasher h) {
        store = g;
        // g is the store, so the initial list capacity comes from its rowCount; with the default
        // BucketTable that is slot 0's size2.
        buckets = new ObjectList(store instanceof Grid ?
                ((Grid) store).rowCount() :
                store instanceof IntList ? ((IntList) store).size2() :
                        32);
        hasher = h;
    }

    /**
     * The store is a BucketTable with 16 slots.
     */
    public HashedMap(Hasher h) {
        this(new BucketTable(), h);
    }

    @Override
    public final Object putValue(Object k, Object v) {
        // Example: a new key whose hash is not in store gets a fresh chain appended at
        // buckets.size() - 1, say 3, and store maps the hash to 3; a later unequal key with the
        // same hash scans chain 3, finds no match and is appended there.
        final int h = hasher.hash(k);
        Integer i;
        if ((i = (Integer) store.get(h)) != null) {
            final EntryChain b = (EntryChain) buckets.get(i);
            for (MapEntry e : (Iterable<MapEntry>) b.entries()) {
                // An equal key has its value replaced in place and the old value returned, with
                // size unchanged.
                if (e.key.equals(k)) {
                    Object w = e.value;
                    e.value = v;
                    return w;
                }
            }
            b.put2(k, v);
            size += 1;
        } else {
            final EntryChain e = new EntryChain((byte) 0);
            e.put2(k, v);
            buckets.add(e);
            store.put(h, buckets.size() - 1);
            size += 1;
        }
        return null;
    }

    @Override
    public final Object get(Object k) {
        final int h = hasher.hash(k);
        Integer i;
        // A hash missing from store means the key is absent, with no chain scanned.
        if ((i = (Integer) store.get(h)) == null) return null;
        return ((EntryChain) buckets.get(i)).get(k);
    }

    @Override
    public final boolean containsKey(Object k) {
        final int h = hasher.hash(k);
        Integer i;
        if ((i = (Integer) store.get(h)) == null) return false;
        return ((EntryChain) buckets.get(i)).containsKey(k);
    }

    @Override
    public final Object remove(Object k) {
        final int h = hasher.hash(k);
        Integer i;
        if ((i = (Integer) store.get(h)) == null) return null;
        final EntryChain b = (EntryChain) buckets.get(i);
        // size drops by however many entries the chain lost, 0 or 1, since EntryChain.remove drops
        // only the first match.
        final int oc = b.size();
        Object v = b.remove(k);
        int n = b.size();
        // An emptied chain that is not last stays in buckets with its store mapping, and a later
        // put with that hash reuses it.
        size -= oc - n;
        // only an emptied last chain is dropped, so the other indices stay valid
        if (n == 0 && i == buckets.size() - 1) {
            buckets.removeAt(i);
            store.remove(h);
        }
        return v;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final boolean isEmpty() {
        if (size == 0) return true;
        return false;
    }

    @Override
    public final Iterable elements() {
        // An empty map returns a LazyIterable without building an EntryIterator.
        if (isEmpty()) return new LazyIterable();
        final Iterator j;
        j = new EntryIterator(this);
        return new IteratorIterable(j);
    }

    @Override
    public final Object[] keysArray(Object[] kk) {
        // Keys come out in bucket order, then in each chain's order.
        kk = ArrayUtils2.ensureLength(kk, size);
        int n = 0;
        for (int i = 0, m = buckets.size(); i < m; i += 1) {
            final EntryChain b;
            b = (EntryChain) buckets.get(i);
            for (MapEntry e : (Iterable<MapEntry>) b.entries()) {
                kk[n++] = e.key;
            }
        }
        return kk;
    }

    @Override
    public final ObjectMap putAllMap(Map m) {
        FlexMap.putEntries(this, m);
        return this;
    }

    @Override
    public final ObjectMap putAll(ObjectMap m) {
        FlexMap.putAllFrom(this, m);
        return this;
    }

    @Override
    public final ObjectMap copy() {
        // With a BucketTable store, copy3 clears every slot; afterwards the chains, the bucket
        // list and size are reset, and this same map is returned.
        store.copy3();
        for (int i = buckets.size(); --i >= 0; ) {
            ((EntryChain) buckets.get(i)).clear();
        }
        buckets.clear();
        size = 0;
        return this;
    }

    @Override
    public final ObjectMap put(Object k, Object v) {
        putValue(k, v);
        return this;
    }

    @Override
    public final ObjectMap setReadOnly(boolean b) {
        // Builds a new map whose store is store.withSortedView(b); when b is true it also gets
        // copied chains and the current size, when false an empty bucket list and size 0.
        final Collection2 store2 = store.withSortedView(b);
        final ObjectList2 buckets2 = new ObjectList(buckets.growthHint());
        int size2 = 0;
        if (b) {
            buckets2.truncate(buckets.size());
            for (int i = 0, n = buckets.size(); i < n; i += 1) {
                buckets2.add(((EntryChain) buckets.get(i)).copy(true));
            }
            size2 = size;
        }
        return new HashedMap(store2, buckets2, hasher, size2);
    }

    /**
     * The generic cast lets a checked Throwable escape without a throws clause; the return type
     * only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
