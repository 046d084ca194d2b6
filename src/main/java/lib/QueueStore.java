/*
 * A Deque2 that forwards to one java.util.Queue chosen at construction from r and c. getAt uses
 * blocking waits and requires a BlockingQueue, while push uses put when the queue is one and plain
 * offer otherwise. setSorted makes a new store of the same queue kind, optionally holding this
 * one's elements, and contentEquals compares element sequences with other Traversables.
 */
package lib;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueStore implements Deque2 {

    private final Queue vv;
    /**
     * The capacity given at construction; 0 or less means unbounded.
     */
    private int c;

    // a positive capacity always gives a bounded blocking queue
    @SuppressWarnings("unchecked")
    public QueueStore(boolean r, int c) {
        // With no positive capacity, r picks a ConcurrentLinkedQueue, otherwise a LinkedList is
        // used.
        if (r) {
            vv = c > 0 ? new LinkedBlockingQueue(c) : new ConcurrentLinkedQueue();
        } else {
            vv = c > 0 ? new LinkedBlockingQueue<>(c) : new LinkedList();
        }
        this.c = c;
    }

    public QueueStore() {
        this(false, 0);
    }

    @Override
    public final int capacity() {
        return c;
    }

    @Override
    public String toString() {
        return vv.toString();
    }

    @Override
    public final Deque2 setSorted(boolean r) {
        final QueueStore q;
        // Only an exact LinkedList maps back to a (false, 0) store; every other queue becomes a
        // (true, c) store, which for a positive c is again a LinkedBlockingQueue of that size and
        // for c of 0 a ConcurrentLinkedQueue.
        if (vv.getClass() == LinkedList.class) {
            q = new QueueStore(false, 0);
        } else {
            q = new QueueStore(true, c);
        }
        // Without r the new store is empty.
        if (r) q.vv.addAll(vv);
        return q;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Deque2 pushAll(Iterable ee) {
        // Non-Collection iterables go through offer one element at a time, throwing
        // IllegalStateException at the first refusal, such as a full bounded queue; elements
        // offered before that stay in.
        if (!(ee instanceof Collection)) {
            for (Iterator i = ee.iterator(); i.hasNext(); ) {
                if (!offer(i.next())) throw new IllegalStateException();
            }
            return this;
        }
        vv.addAll((Collection) ee);
        return this;
    }

    @Override
    public final Deque2 clear() {
        vv.clear();
        return this;
    }

    @Override
    public final boolean contains2(Object e) {
        return vv.contains(e);
    }

    /**
     * A Collection is compared by equals on b.elements(); another Traversable is walked in step
     * unless both elements() are Lists, when List.equals decides, and a longer or shorter side
     * gives false. Anything else is unequal.
     */
    static boolean contentEquals(Traversable b, Object o) {
        if (o instanceof Collection) return b.elements().equals(o);
        if (o instanceof Traversable) {
            if (!(b.elements() instanceof List) || !(((Traversable) o).elements() instanceof List)) {
                final Iterable ai = b.elements(), bi = ((Traversable) o).elements();
                final Iterator ik = ai.iterator(), ij = bi.iterator();
                while (ik.hasNext()) {
                    if (!ij.hasNext()) return false;
                    if (!ik.next().equals(ij.next())) return false;
                }
                if (ij.hasNext()) return false;
                return true;
            }
            return b.elements().equals(((Traversable) o).elements());
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return contentEquals(this, o);
    }

    @Override
    public final boolean isEmpty() {
        return vv.isEmpty();
    }

    @Override
    public final Object peekValue() {
        return vv.peek();
    }

    @Override
    public final Object nextValue() {
        return vv.poll();
    }

    // zero waits without limit
    @Override
    public final Object getAt(long m) {
        try {
            // The cast makes getAt work only on a blocking queue, built with a positive c;
            // otherwise ClassCastException is thrown. A positive m waits up to m milliseconds and
            // yields null on timeout.
            if (m == 0L) return ((BlockingQueue) vv).take();
            return ((BlockingQueue) vv).poll(m, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final boolean offer(Object e) {
        return vv.offer(e);
    }

    @Override
    public final Deque2 push(Object e) throws InterruptedException {
        // A blocking queue takes the element through put, which waits while the queue is full.
        if (!(vv instanceof BlockingQueue)) {
            vv.offer(e);
        } else if (0L == 0L) {
            ((BlockingQueue) vv).put(e);
        } else {
            ((BlockingQueue) vv).offer(e, 0L, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    @Override
    public final boolean contains(Object e) {
        // Returns whether e was present, removing one occurrence of it as it checks.
        return vv.remove(e);
    }

    @Override
    public final int size() {
        return vv.size();
    }

    @Override
    public final void truncate(int n) {
        // Keeps n elements by polling size() - n from the head, so the oldest go first; n above
        // the size changes nothing. Example: 5 elements and n = 2 poll 3.
        int w = size();
        if (n > w) return;
        w -= n;
        while (--w >= 0) {
            vv.poll();
        }
    }

    @Override
    public final Object[] toArray(Object[] kk) {
        return vv.toArray(kk);
    }

    @Override
    public final Iterable elements() {
        // Returns the live queue, so removals through its iterator, as in EntryChain.remove,
        // change this store.
        return vv;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
