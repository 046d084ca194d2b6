/*
 * An Integer-keyed map split into a power-of-two number of slots, each an IntList, where a key's
 * low bits pick its slot and put, get, remove, containsKey and putValue all delegate to that slot.
 * The same data is also exposed as a grid: each slot is a column, rowOf is the slot's size, keyAt
 * and the two-index get give the key at a position, and cell gives the value there. writeTo and
 * readTable serialize the mask, the slot count and then the slots.
 */
package lib;

import java.util.Map;
import java.util.Objects;

public class BucketTable implements Sized, Grid {

    /**
     * The bit-count constructor fills this with mask + 1 ParallelArrayMaps, so its length is a
     * power of two there.
     */
    public final IntList[] slots;
    /**
     * Equals 2^x - 1; with x = 4 it is 15, so key 37 (binary 100101) lands in slot 5.
     */
    private final int mask;

    /**
     * Writes the mask, the slot count, then each slot from the last index down to zero; readTable
     * reads in that order and stores each slot back at the same index, so positions round-trip.
     */
    public static ValueWriter writeTo(BucketTable t, ValueWriter o) {
        o.writeInt(t.mask);
        o.writeInt(t.slots.length);
        for (int i = t.slots.length; --i >= 0; ) {
            o.writeObject(t.slots[i]);
        }
        return o;
    }

    public static BucketTable readTable(ValueReader m, Object f, int r, int l) {
        int mask = m.readInt();
        int count = m.readInt();
        // A positive r caps the slot count read from the stream, and a larger count is rejected
        // before the array is allocated; f, r and l go unchanged to readTypedArrays for every
        // slot.
        if (r > 0 && count > r) {
            throw new IndexOutOfBoundsException(String.valueOf(count));
        }
        final IntList[] shards = new IntList[count];
        for (int i = count; --i >= 0; ) {
            shards[i] = m.readTypedArrays(1, f, r, l);
        }
        return new BucketTable(mask, shards);
    }

    private BucketTable(int mask, IntList[] slots) {
        this.mask = mask;
        this.slots = slots;
    }

    /**
     * x is the number of low key bits used, 1 to 24, giving 2^x slots; n goes to each
     * ParallelArrayMap constructor.
     */
    public BucketTable(int x, int n) {
        if (x <= 0 || x > 24) throw new IllegalArgumentException(String.valueOf(x));
        mask = (1 << x) - 1;
        final ParallelArrayMap[] tt = new ParallelArrayMap[mask + 1];
        for (int i = tt.length; --i >= 0; ) {
            tt[i] = new ParallelArrayMap(n);
        }
        slots = tt;
    }

    /**
     * Sixteen slots with mask 15, each ParallelArrayMap built with 32.
     */
    public BucketTable() {
        this(4, 32);
    }

    @Override
    public final int rowCount() {
        // Reads only slot 0's size2 value, not a total over all slots.
        return slots[0].size2();
    }

    /**
     * Builds a new table with the same mask whose slots are each slot's withSortedView(r) result;
     * setReadOnly, withSortedView and copy5 all route here.
     */
    private BucketTable copy(boolean r) {
        // The array's runtime type is ParallelArrayMap[], so each withSortedView result must be a
        // ParallelArrayMap or the store throws ArrayStoreException.
        final IntList[] trr = new ParallelArrayMap[slots.length];
        for (int i = trr.length; --i >= 0; ) {
            trr[i] = slots[i].withSortedView(r);
        }
        return new BucketTable(mask, trr);
    }

    // the low bits of the key pick the slot
    private IntList bucketAt(int k) {
        // Negative keys also map in range: -1 & 15 is 15.
        final int m = k & mask;
        return slots[m];
    }

    @Override
    public boolean equals(Object that) {
        // Comparison is positional: slot count, then per slot the row count and the key and value
        // at each position, so equal entries held in a different order within a slot make the
        // tables unequal; any other object goes to FlexMap.mapEquals.
        if (that instanceof BucketTable) {
            final BucketTable b = (BucketTable) that;
            if (slots.length != b.slots.length) return false;
            for (int i = slots.length; --i >= 0; ) {
                int v = rowOf(i);
                if (v != b.rowOf(i)) return false;
                while (--v >= 0) {
                    if (!Objects.equals(keyAt(i, v), b.keyAt(i, v))) return false;
                    Object p = cell(i, v),
                            n = b.cell(i, v);
                    if (p == null ? n != null : !p.equals(n)) return false;
                }
            }
            return true;
        }
        return FlexMap.mapEquals(this, that);
    }

    /**
     * k is unboxed to pick the slot, so a null key throws NullPointerException.
     */
    public final BucketTable put(Integer k, Object e) {
        bucketAt(k).put(k, e);
        return this;
    }

    public final Object get(Integer k) {
        return bucketAt(k).find(k);
    }

    public final Object remove(Integer k) {
        return bucketAt(k).removeKey(k);
    }

    @Override
    public final int size() {
        int v = 0;
        for (int i = slots.length; --i >= 0; ) {
            v += rowOf(i);
        }
        return v;
    }

    @Override
    public final void truncate(int n) {
        // Drops d = size() - n entries from the highest slot down, clearing whole slots while d
        // exceeds their size and truncating the slot where d fits to m - d. Example: slot 0 holds
        // 3 and slot 1 holds 4, n = 2 gives d = 5; slot 1 is cleared, d becomes 1, and slot 0 is
        // truncated to 2.
        int d = size() - n;
        if (d <= 0) return;
        for (int i = slots.length; --i >= 0; ) {
            int m = rowOf(i);
            if (d <= m) {
                bucketAt(i).truncate(m - d);
                return;
            }
            bucketAt(i).clearAll();
            d -= m;
        }
    }

    private BucketTable clearValues() {
        for (int i = slots.length; --i >= 0; ) {
            slots[i].clearAll();
        }
        return this;
    }

    @Override
    public final boolean isEmpty() {
        for (int i = slots.length; --i >= 0; ) {
            if (!slots[i].isEmpty()) return false;
        }
        return true;
    }

    @Override
    public final Iterable elements() {
        return new BucketIterable(this);
    }

    public final BucketTable clear() {
        for (int i = slots.length; --i >= 0; ) {
            slots[i].copy4();
        }
        return this;
    }

    @Override
    public final int columnCount() {
        return slots.length;
    }

    @Override
    public final int rowOf(int i) {
        return slots[i].size();
    }

    public final Integer keyAt(int i, int k) {
        return (Integer) slots[i].keyAt(k);
    }

    @Override
    public final Object cell(int i, int n) {
        return slots[i].valueAt(n);
    }

    @Override
    public final Object[] column(int i) {
        return slots[i].snapshot();
    }

    @Override
    public final Object[] row(int i) {
        return fillKeys(i, null);
    }

    private Integer[] fillKeys(int i, Integer[] ii) {
        // The cast needs slots[i].keysArray to return an Integer[], otherwise ClassCastException
        // is thrown.
        return (Integer[]) slots[i].keysArray(ii);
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
    public final Object[] keysArray(Object[] dd) {
        // dd must be an Integer[], otherwise ClassCastException; it is replaced by a new array
        // when shorter than size().
        Integer[] ii = (Integer[]) dd;
        if (ii.length < size()) ii = new Integer[size()];
        for (int i = 0, n = slots.length; i < n; i += 1) {
            fillKeys(i, ii);
        }
        return ii;
    }

    @Override
    public final Object get(int i, int n) {
        // Unlike cell, this two-index get returns the key at the position, not the value.
        return keyAt(i, n);
    }

    @Override
    public final ObjectMap copy() {
        // Empties every slot with clearAll and returns this same table; no new table is made.
        return clearValues();
    }

    @Override
    public final Collection2 copy3() {
        return clearValues();
    }

    @Override
    public final ObjectMap setReadOnly(boolean b) {
        return copy(b);
    }

    @Override
    public final Collection2 withSortedView(boolean b) {
        return copy(b);
    }

    @Override
    public final Grid copy5() {
        return copy(false);
    }

    @Override
    public final Object get(Object x) {
        // A key that is not an Integer throws ClassCastException here and in the other
        // Object-keyed methods.
        return get((Integer) x);
    }

    @Override
    public final Object remove(Object x) {
        return remove((Integer) x);
    }

    @Override
    public final boolean containsKey(Object x) {
        Integer x2 = (Integer) x;
        return bucketAt(x2).contains(x2);
    }

    @Override
    public final ObjectMap put(Object k, Object v) {
        return put((Integer) k, v);
    }

    @Override
    public final Object putValue(Object k, Object v) {
        // Returns whatever the slot's putValue returns.
        Integer i = (Integer) k;
        return bucketAt(i).putValue(i, v);
    }

}
