/*
 * Binary search over the prefix a[0, offset) of an Object array, used by QuickSorter's insertion
 * sort. A found key gives its index, and a miss gives -(insertion point + 1). Without a
 * PairComparer, elements are ordered by compareTo, with null before any non-null value.
 */
package lib;

public class Searcher extends MedianSelector {
   Searcher() {
   }

   private static int compare(final Object a, final Object b) {
      if (a == null) {
         if (b == null) {
            return 0;
         }
         return -1;
      }
      if (b == null) {
         return 1;
      }
      return ((Comparable) a).compareTo(b);
   }

   public static int binarySearch(final Object[] a, final int offset, final Object key, final PairComparer c) {
      // A null array or an empty prefix returns -1, which decodes to insertion point 0.
      if (a == null) {
         return -1;
      }
      if (offset == 0) {
         return -1;
      }
      int lower, upper, mid, result;

      lower = 0;
      upper = (offset - 1);

      if (c == null) {
         for (; lower <= upper; ) {
            // The unsigned shift keeps the midpoint right even when lower+upper overflows int.
            mid = (lower + upper) >>> 1;
            if ((result = (compare(a[mid], key))) < 0) {
               lower = mid + 1;
            } else if (result > 0) {
               upper = mid - 1;
            } else {
               return mid;
            }

         }
      } else {
         for (; lower <= upper; ) {
            mid = (lower + upper) >>> 1;

            if ((result = (c.compare(a[mid], key))) < 0) {
               lower = mid + 1;
            } else if (result > 0) {
               upper = mid - 1;
            } else {
               return mid;
            }

         }
      }
      // For example, [2,4,6] with key 5: mid 1 (4<5) sets lower to 2, mid 2 (6>5) sets upper to 1,
      // and the loop ends, returning -3.
      return -(lower + 1);
   }
}
