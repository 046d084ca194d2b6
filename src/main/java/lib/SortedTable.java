/*
 * Orders entries by inserting each at the position indexOf reports. setEntry does the work, and
 * put and putValue delegate to it.
 */
package lib;

public final class SortedTable extends ParallelArrayMap {
   @Override
   public final Object putValue(final Object key, final Object value) {
      // Returns null in every case, never a previous value.
      this.setEntry(key, value);

      return null;
   }

   @Override
   public final ParallelArrayMap setEntry(final Object key, final Object value) {
      final int n;
      // A key found at n places the new entry at n+1, after the match. A miss encodes the
      // insertion point as -1 - n.
      if ((n = this.indexOf(key)) >= 0) {
         this.insertAt(key, value, n + 1);
      } else {
         this.insertAt(key, value, -1 - n);
      }

      return this;
   }

   @Override
   public final ObjectMap put(final Object key, final Object value) {
      return this.setEntry(key, value);
   }
}
