/*
 * Map entry with a third value. copy duplicates all three fields through Concurrency.copyValue,
 * and appendTo adds key, value and third to a list.
 */
package lib;

public class TripleEntry extends MapEntry {

    public Object third;

    public TripleEntry(Object k, Object v, Object w) {
        super(k, v);
        third = w;
    }

    @Override
    public TripleEntry copy() {
        return new TripleEntry(Concurrency.copyValue(key), Concurrency.copyValue(value), Concurrency.copyValue(third));
    }

    public void appendTo(ObjectList2 b) {
        b.add(key).add(value).add(third);
    }

}
