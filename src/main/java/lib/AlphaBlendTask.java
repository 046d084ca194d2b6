/*
 * For one column x, scans rows from owner.getMaximum() through owner.getBottom() inclusive and
 * marks the shape's boundary pixels in a shared ParallelArrayMap under row, channel and x. A pixel
 * is marked when owner contains it, at least one of its four neighbours is missing and at least
 * one is present, so interior pixels and isolated single pixels stay unmarked.
 */
package lib;

final class AlphaBlendTask implements ChainedListener
{
    private IndexedGraph owner;
    private final ParallelArrayMap buffer;
    private final int channel;

    AlphaBlendTask(IndexedGraph owner, ParallelArrayMap buffer, int channel)
    {
        this.owner = owner;
        this.buffer = buffer;
        this.channel = channel;
    }

    @Override
    public final void onEvent(final int x, Object o, Object o1)
    {
        int minY = owner.getMaximum();
        int cmax = owner.getBottom();
        while (minY <= cmax) {
            if (owner.contains(x, minY)) {
                boolean left = owner.contains(x - 1, minY);
                boolean right = owner.contains(x + 1, minY);
                boolean top = owner.contains(x, minY - 1);
                boolean bottom = owner.contains(x, minY + 1);

                if (!left || !right || !top || !bottom) {
                    // this is an edge
                    if (left || right || top || bottom) {
                        // is a boundary
                        synchronized (buffer) {
                            ProgressTracker.putIntoMap(buffer, minY, channel, x, FloodFill.TRUE_MARKER);
                        }
                    }
                }
            }
            minY++;
        }
    }
}
