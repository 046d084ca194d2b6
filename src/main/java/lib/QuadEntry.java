/*
 * Extends TripleEntry with a fourth field. copy passes all four fields through
 * Concurrency.copyValue, and appendTo adds fourth after the three inherited values.
 */
package lib;

public class QuadEntry extends TripleEntry {

    public Object fourth;

    public QuadEntry(Object k, Object v, Object w, Object p) {
        super(k, v, w);
        fourth = p;
    }

    @Override
    public QuadEntry copy() {
        return new QuadEntry(Concurrency.copyValue(key), Concurrency.copyValue(value), Concurrency.copyValue(third), Concurrency.copyValue(fourth));
    }

    @Override
    public void appendTo(ObjectList2 b) {
        super.appendTo(b);
        b.add(fourth);
    }

}
