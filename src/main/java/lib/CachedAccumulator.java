/*
 * Holds back every contribution of a round until the flush. It then mixes the queued rows as a
 * weighted average instead of a plain sum, and the base flush passes the result on.
 */
package lib;

import java.util.Arrays;

public final class CachedAccumulator extends AsyncRenderBuffer {
    public CachedAccumulator(int width1, int width2) {
        super(width1, width2);
        rowSums = new float[width1];
    }
    /**
     * Keeps the rows and weights so that all of them can be normalized together at the flush.
     */
    @Override
    protected final void process(float[][] result, IntList flags, float[][] samples) {
        queue.add(new KeyValue(result, flags));
    }
    @Override
    protected final void onFlush(float[][] result) {
        // For example, two callers that each give factor 1 to row 0 end at 0.5 each. The division
        // writes into the callers' own weight maps.
        float[] rowSums = this.rowSums;
        ObjectList2 queue = this.queue;
        Arrays.fill(rowSums, 0);

        // sum the weights per target row, then normalize each queued weight set before mixing
        for (int k = queue.size(); --k >= 0; ) {
            accumulateRow(rowSums, (IntList) ((KeyValue) queue.get(k)).value);
        }
        for (int kRow = 0, size = queue.size(); kRow < size; kRow++) {
            final IntList top = (IntList) ((KeyValue) queue.get(kRow)).value;
            divideRows(top, top, rowSums);
            accumulate((float[][]) ((KeyValue) queue.get(kRow)).key, top, result);
        }
        this.queue.clear();
        super.onFlush(result);
    }
    private final ObjectList2 queue = new ObjectList();
    private final float[] rowSums;
}
