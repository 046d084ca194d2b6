/*
 * An ObjectMap kept as a queue of MapEntry pairs in insertion order, where every lookup scans that
 * queue linearly with equals. put2 appends a new entry without looking for an existing key, so
 * put, putValue and putAllMap can leave duplicate keys, and get returns the first match in queue
 * order. HashedMap checks for the key itself before calling put2.
 */
package lib;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EntryChain implements Counted, ObjectMap {

    /**
     * Both public paths lead to a QueueStore(false, 0), whose backing queue is an unbounded
     * LinkedList.
     */
    private final Deque2 vv;

    private EntryChain(Deque2 v) {
        vv = v;
    }

    private EntryChain() {
        this(new QueueStore(false, 0));
    }

    /**
     * Builds an empty chain; c plays no part in the result.
     */
    public EntryChain(byte c) {
        this();
    }

    /**
     * vv.setSorted(false) yields an empty store of the same queue kind; when r is true the entries
     * are re-added one by one as new MapEntry objects, so the copy shares no entry objects with
     * this chain.
     */
    public final EntryChain copy(boolean r) {
        final EntryChain c = new EntryChain(vv.setSorted(false));
        if (r) {
            for (MapEntry m : (Iterable<MapEntry>) entries()) {
                c.put2(m.key, m.value);
            }
        }
        return c;
    }

    public final void put2(Object k, Object e) {
        // offer's result is not checked; on the unbounded LinkedList from the constructors it does
        // not refuse.
        final MapEntry m = new MapEntry(k, e);
        vv.offer(m);
    }

    @Override
    public final Object putValue(Object k, Object v) {
        // Always returns null, even when k was already present, because put2 appends rather than
        // replaces.
        put2(k, v);
        return null;
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof EntryChain) {
            final EntryChain b = (EntryChain) that;
            return vv.equals(b.vv);
        }
        return FlexMap.mapEquals(this, that);
    }

    @Override
    public final Iterable elements() {
        final Iterator it = entries().iterator();
        return new IteratorIterable2(it);
    }

    @Override
    public final Object[] keysArray(Object[] kk) {
        // Keys are written from index 0 in queue order, one per entry, duplicates included.
        kk = ArrayUtils2.ensureLength(kk, size());
        int n = 0;
        for (Iterator it = entries().iterator(); it.hasNext(); ) {
            final MapEntry s = (MapEntry) it.next();
            kk[n++] = s.key;
        }
        return kk;
    }

    @Override
    public final Object get(Object k) {
        MapEntry m;
        for (Iterator i = entries().iterator(); i.hasNext(); ) {
            m = (MapEntry) i.next();
            // Matches null keys by identity and others by equals; the first match in queue order
            // wins.
            if (k == null ? m.key == null : k.equals(m.key)) return m.value;
        }
        return null;
    }

    @Override
    public final boolean containsKey(Object k) {
        if (k == null) {
            for (Iterator i = entries().iterator(); i.hasNext(); ) {
                if (((MapEntry) i.next()).key == null) return true;
            }
            return false;
        }
        for (MapEntry m : (Iterable<MapEntry>) entries()) {
            if (k.equals(m.key)) return true;
        }
        return false;
    }

    @Override
    public final Object remove(Object k) {
        MapEntry m;
        Object v;
        for (Iterator i = entries().iterator(); i.hasNext(); ) {
            m = (MapEntry) i.next();
            // Removes only the first entry with key k, through the iterator of the live queue that
            // elements() returns.
            if (k.equals(m.key)) {
                v = m.value;
                i.remove();
                return v;
            }
        }
        return null;
    }

    @Override
    public final int size() {
        return vv.size();
    }

    @Override
    public final void truncate(int n) {
        vv.truncate(n);
    }

    public final EntryChain clear() {
        vv.clear();
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return vv.isEmpty();
    }

    public final Iterable entries() {
        return vv.elements();
    }

    @Override
    public final Object nextValue() {
        // Polls the head entry, removing it; peekValue returns the head without removing it.
        return (MapEntry) vv.nextValue();
    }

    @Override
    public final ObjectMap putAll(ObjectMap m) {
        FlexMap.putAllFrom(this, m);
        return this;
    }

    @Override
    public final ObjectMap putAllMap(Map m) {
        // Each map entry is appended, even when its key is already in the chain.
        for (Map.Entry e : (Set<Map.Entry>) m.entrySet()) {
            put2(e.getKey(), e.getValue());
        }
        return this;
    }

    @Override
    public final Object peekValue() {
        return (MapEntry) vv.peekValue();
    }

    @Override
    public final ObjectMap copy() {
        // Empties this chain and returns it.
        return clear();
    }

    @Override
    public final ObjectMap put(Object k, Object v) {
        put2(k, v);
        return this;
    }

    @Override
    public final ObjectMap setReadOnly(boolean b) {
        return copy(b);
    }

}
