package lib;

/**
 * Caches the point set computed by a parallel task until invalidate is called.
 */
public abstract class IndexedGraph extends Surface {

    private Deque2 result;

    protected void invalidate() {
        this.result = null;
    }

    /**
     * The result is stored only after the parallel run finishes, so a failed run leaves no cached
     * value.
     */
    public final Deque2 getResult() {
        if (this.result != null) {
            return this.result;
        }
        int l = getValue();
        int len = getStep();
        ParallelArrayMap map = new ParallelArrayMap(len);

        Concurrency.runParallel(getMinimum(), getMinimum() + getValue(), 1,
            getPainter(), new AlphaBlendTask(this, map, l));

        this.result = new QueueStore();

        ParallelArrayMap a;
        for (int k0, u, i = map.size; --i >= 0; ) {
            k0 = (int) map.keyAt(i);
            a = (ParallelArrayMap) map.valueAt(i);
            for (int k = a.size; --k >= 0; ) {
                u = (int) a.keyAt(k);
                // Outer keys become the y coordinate and inner keys the x coordinate.
                this.result.put(new Point2(u, k0));
            }
        }
        return this.result;
    }
}
