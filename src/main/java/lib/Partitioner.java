/*
 * Splits an Object array range in place around a pivot value for QuickSorter. partition treats n
 * as exclusive and returns the first index of the upper part; elements before it compare less than
 * p.
 */
package lib;

public class Partitioner extends Searcher {
   Partitioner() {
   }

   public static int partition(final Object[] a, int j, int n, final Object p, final PairComparer c) {
      Object t;

      if (c == null) {
         final Comparable q = (Comparable) p;
         --n;
         // t is the element in hand. One less than p is written at j and the left edge advances.
         // Otherwise it goes into slot n, the right edge retreats, and the displaced element is
         // examined next. For example, [3,1,4,2] with p=3 becomes [2,1,4,3] and returns 2.
         for (t = a[j]; ; ) {
            if (q.compareTo(t) > 0) {
               a[j] = t;
               j += 1;
               t = a[j];
               if (j <= n) {
                  continue;
               }
            } else {
               final Object next = a[n];
               a[n--] = t;
               t = next;
               if (n >= j) {
                  continue;
               }
            }
            return j;
         }
      }
      --n;
      for (t = a[j]; ; ) {
         // The same loop with the comparator, where compare(t, p) < 0 mirrors q.compareTo(t) > 0
         // above.
         if (c.compare(t, p) < 0) {
            a[j] = t;
            j += 1;
            t = a[j];
            if (j <= n) {
               continue;
            }
         } else {
            final Object next = a[n];
            a[n--] = t;
            t = next;
            if (n >= j) {
               continue;
            }
         }
         return j;
      }
   }
}
