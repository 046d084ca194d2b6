/*
 * Mixes float rows from several callers into one shared buffer, one round at a time. Each caller
 * passes sparse weights that map a source row index to a map of target row index and factor, and
 * tryRender adds its scaled rows into samples under the lock of flags. A state byte per caller in
 * flags tracks the round; once no byte is 0, the buffer goes to the listener, is cleared, version
 * rises and waiting callers wake.
 */
package lib;

import java.util.Arrays;

public class AsyncRenderBuffer {

    /**
     * Adds factor times samples[source] into data[target], element by element over the source
     * row's length; e.g. factor 0.5 on source [2,4] adds [1,2] to the target.
     */
    public static void accumulate(float[][] samples, IntList weights, float[][] data) {
        for (int d = weights.size() - 1; d >= 0; d--) {
            final float[] source = samples[((Integer) weights.keyAt(d)).intValue()];
            final int f = source.length;
            final IntList sampleI = (IntList) weights.valueAt(d);
            for (int k = sampleI.size() - 1; k >= 0; k--) {
                final float[] target = data[((Integer) sampleI.keyAt(k)).intValue()];
                final float s = (Float) sampleI.valueAt(k);
                for (int x = 0; x < f; x++) {
                    target[x] += source[x] * s;
                }
            }
        }
    }
    /**
     * Gives each target index its total incoming factor across all source rows.
     */
    public static void accumulateRow(float[] row, IntList sparseContribs){
        for (int k = sparseContribs.size()-1; k>=0; k--) {
            final IntList contributions = (IntList) sparseContribs.valueAt(k);
            for (int d = contributions.size()-1; d>=0; d--) {
                row[((Integer) contributions.keyAt(d)).intValue()] += (Float) contributions.valueAt(d);
            }
        }
    }
    /**
     * Replaces each factor with factor divided by its target's total, so with totals from
     * accumulateRow each target's factors sum to 1; e.g. 1 and 3 into one target become 0.25 and
     * 0.75.
     */
    public static void divideRows(IntList sparseSamples, IntList sparseRow, float[] rowSums){
        for (int k = sparseSamples.size()-1; k>=0; k--) {
            final IntList matrRow = (IntList) sparseSamples.valueAt(k);
            for (int d = matrRow.size()-1; d>=0; d--) {
                final Float value = Float.valueOf(((Float) matrRow.valueAt(d)).floatValue() / rowSums[((Integer) matrRow.keyAt(d)).intValue()]);
                ((IntList) sparseRow.valueAt(k)).setValueAt(d, value);
            }
        }
    }
    public final float[][] samples;
    /**
     * Caller ID to state: 0 still to contribute, 1 contributed this round, 2 ahead and waiting;
     * negative entries never block a flush. Also the lock and wait/notify monitor.
     */
    public final IntList flags = new ParallelArrayMap();
    public volatile long version = 0L;
    private EventListener listener;
    private Object listenerArg;

    public static IntList createMatrix(int k, int r, float value) {
        // rows below r get a diagonal entry with the given value, the others stay empty
        final IntList result = new ParallelArrayMap(MathUtils.max(8,k));
        final int rank = MathUtils.max(8, r);
        while (--k >= 0) {
            if (k < r) {
                ProgressTracker.putIntoMap(result, Integer.valueOf(k), rank, Integer.valueOf(k), Float.valueOf(value));
            }
            else {
                result.put(Integer.valueOf(k), new ParallelArrayMap(rank));
            }
        }
        return result;
    }
    private static void addWeight(IntList m, int row, int col, float value) {
        ProgressTracker.putIntoMap(m, Integer.valueOf(row), 8, Integer.valueOf(col), Float.valueOf(value));
    }

    /**
     * For 8 sources and 2 targets, even rows feed target 0, odd rows feed target 1, and rows 2 and
     * 3 feed both. Any other pair with count above max gets a diagonal in which rows from max up
     * have no targets, so their samples are dropped.
     */
    public static IntList createWeights(int count, int max, float value) {

        if (count > max) {
            if (count == 8 && max == 6) {
                IntList m = createMatrix(8, 6, value);
                addWeight(m,6,0, value);
                addWeight(m,7,1, value);
                return m;
            }
            else if (count == 8 && max == 2) {
                IntList m = createMatrix(8, 2, value);
                addWeight(m,0, 0, value);
                addWeight(m,1,1,value);
                addWeight(m,2,0,value);
                addWeight(m,2,1,value);
                addWeight(m,3,0,value);
                addWeight(m,3,1,value);
                addWeight(m,4,0,value);
                addWeight(m,5,1,value);
                addWeight(m,6,0,value);
                addWeight(m,7,1,value);
                return m;

            }
            else if (count == 6 && max == 2) {
                IntList m = createMatrix(6, 2, value);
                addWeight(m,0,0,value);
                addWeight(m,1,1,value);
                addWeight(m,2,0,value);
                addWeight(m,2,1,value);
                addWeight(m,3,0,value);
                addWeight(m,3,1,value);
                addWeight(m,4,0,value);
                addWeight(m,5,1,value);
                return m;
            }

        }
        else if (count == 1) {

            // One source row spreads over targets 0 to min(4, max) - 1; e.g. max 2 gives targets 0
            // and 1.
            IntList m = createMatrix(1, MathUtils.min(4, max), value);
            for (int d = 1; d < MathUtils.min(4, max); d++) {
                addWeight(m, 0, d, value);
            }
            return m;
        }
        return createMatrix(count,max, value);
    }

    public AsyncRenderBuffer(int xImgSize, int samples1000FrameCount) {
        // Rows hold the count divided by 1000, and width() multiplies it back, so only whole
        // multiples work.
        if (samples1000FrameCount % 1000 != 0) {
            throw new IllegalArgumentException();
        }
        this.samples = new float[xImgSize][samples1000FrameCount / 1000];
    }
    public final int width() {
        return samples[0].length * 1000;
    }

    public final boolean isEmpty() {
        for (int k = flags.size(); --k >= 0; ) {
           if (((Byte) flags.valueAt(k)).byteValue() >= 0) {
               return false;
            }

        }
        return true;
    }
    private boolean isFull() {
        int k = flags.size();
        while (--k >= 0) {
            // An empty map counts as full.
            if (((Byte) flags.valueAt(k)).byteValue() == 0) {
                return false;
            }
        }
        return true;
    }

    public final void setListener(EventListener listener, Object listenerArg) {

        this.listener = listener;
        this.listenerArg = listenerArg;
    }
    /**
     * Must run while holding the flags lock, since notifyAll otherwise throws
     * IllegalMonitorStateException.
     */
    protected void onFlush(float[][] result) {
        if (listener != null) {
            listener.onEvent(0, result, listenerArg);
        }

        for (int d = flags.size(); --d >= 0; ) {
            if (((Byte) flags.valueAt(d)).byteValue() > 0) {
                flags.setValueAt(d, Byte.valueOf((byte) 0));
            }
        }
        int d = result.length;
        while (--d >= 0) Arrays.fill(result[d], 0);

        version++;
        flags.notifyAll();
    }
    /**
     * The base adds the caller's rows, scaled by its weights, into samples at once.
     */
    protected void process(float[][] samples, IntList flags, float[][] ids) {
        accumulate(samples, flags, ids);
    }
    /**
     * Returns true when the caller was a round ahead: it is set to 2, which counts as done, and
     * either flushes or waits up to one second. Otherwise it contributes at most once per round.
     * E.g. two callers at 0: the first contributes and becomes 1; the second contributes, finds no
     * 0 left and flushes, which resets both to 0.
     */
    public final boolean tryRender(int myID, long currentVersion, float[][] result, IntList flags) {
        try {
            synchronized (this.flags) {
                if (currentVersion > this.version) {
                    this.flags.put(Integer.valueOf(myID), Byte.valueOf((byte) 2));
                    if (isFull()) {
                        this.onFlush(samples);
                    }
                    else {
                        this.flags.wait(1000L);
                    }
                    return true;
                }
                else if (((Byte) this.flags.get(Integer.valueOf(myID))).byteValue() != 1) {
                    this.process(result, flags, samples);
                    this.flags.put(Integer.valueOf(myID), Byte.valueOf((byte) 1));
                    if (isFull()) {
                        this.onFlush(samples);
                    }
                }
                return false;
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The declared return type only lets callers write throw, so InterruptedException escapes
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
