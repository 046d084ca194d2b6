/*
 * Adds a fifth field on top of QuadEntry. copy rebuilds all five fields through
 * Concurrency.copyValue. appendTo chains through the superclasses, so values land in the order
 * key, value, third, fourth, fifth.
 */
package lib;

public class QuintEntry extends QuadEntry {

    public Object fifth;

    public QuintEntry(Object k, Object v, Object w, Object p, Object q) {
        super(k, v, w, p);
        fifth = q;
    }

    @Override
    public QuintEntry copy() {
        return new QuintEntry(Concurrency.copyValue(key), Concurrency.copyValue(value), Concurrency.copyValue(third), Concurrency.copyValue(fourth), Concurrency.copyValue(fifth));
    }

    @Override
    public void appendTo(ObjectList2 b) {
        super.appendTo(b);
        b.add(fifth);
    }

}
