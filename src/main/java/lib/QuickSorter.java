/*
 * Sorts an Object array range in place by quicksort with median-of-three pivots. Ranges of 32 or
 * fewer, and ranges with no usable pivot, fall back to binary insertion sort. The parameter k is a
 * thread budget: each level with k > 0 hands one half to a daemon thread running SortTask and
 * polls a OneShotGate before returning. The three-argument sort starts k at SystemInfo's processor
 * count.
 */
package lib;

public class QuickSorter extends Partitioner {
   QuickSorter() {
   }

   /**
    * Inserts each element from increment+1 up to length-1 at the point binarySearch finds in the
    * prefix before it, shifting the tail of that prefix right by one. For example, prefix [1,3,5]
    * with 4 misses with -3, so j becomes 2, 5 moves up and 4 lands at index 2.
    */
   private static Object[] insertionSort(final Object[] a, int increment, final int length, final PairComparer x) {
      Object t;
      int j;
      for (++increment; increment < length; ++increment) {
         j = Searcher.binarySearch(a, increment, t = a[increment], x);
         if (j < 0) {
            j = -1 - j;
         }
         System.arraycopy(a, j, a, j + 1, increment - j);
         a[j] = t;
      }
      return a;
   }

   public static Object[] sort(final Object[] a, final int j, final int n, final PairComparer x, int k) {
      final int length;
      if ((length = (n - j)) <= 32) {
         return insertionSort(a, j, n, x);
      }
      final int q;
      q = (j + (length >> 1));
      final int m;
      Object p;
      m = (n - 1);
      // The pivot is the median of the first, middle and last elements of [j, n).
      p = MedianSelector.median(a, j, q, m, x);
      int s;
      if ((s = partition(a, j, n, p, x)) == j || s == n) {// When partition is on either bound, select a new pivot that exercises recursion:
         boolean r = true;
         // Six more samples are taken, each offset 6 down to 1 toward the middle. Every sample
         // differing from p repartitions, so s ends as the split from the last such sample; if
         // none differ, insertion sort takes the range.
         for (int c = 7; --c > 0; ) {
            final Object g;
            if (!(g = MedianSelector.median(a, j + c, q - c, m - c, x)).equals(p)) {
               r = false;
               s = partition(a, j, n, g, x);
            }
         }
         if (r) {
            return insertionSort(a, j, n, x);
         }
      }
      if (k > 0) {// Multi-threaded:
         try {
            final OneShotGate latch;
            final Thread thread;
            (thread = new Thread(new SortTask(s > q, a, s, n, x, --k/*One level of threading fewer for both halves*/, j, (latch = new OneShotGate())))).setName(ArrayUtils2.class.getSimpleName());
            // As a daemon, the helper does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            // This thread sorts whichever side the helper did not take: [j, s) when s lies past
            // the midpoint q, leaving the shorter [s, n) to the helper, and the reverse otherwise.
            if (s > q) {
               sort(a, j, s, x, k);
            } else {
               sort(a, s, n, x, k);
            }
            while (!latch.tryAcquire()) ;// Wait for the helper thread to finish its half
         } catch (final InterruptedException terminating) {
            // An InterruptedException from the try block is rethrown unchecked, since sort
            // declares no checked exceptions.
            throw new RuntimeException(terminating);
         }
      } else {// Single-threaded:
         sort(a, j, s, x, k);
         sort(a, s, n, x, k);
      }
      return a;
   }

   public static Object[] sort(final Object[] array, final int length, final PairComparer comparer) {
      final int parallelism;
      return QuickSorter.sort(array, 0, length, comparer, parallelism = SystemInfo.getProcessorCount());
   }
}
