/*
 * Extends ParallelArrayMap so that its removals, truncation, clearing and positional key and value
 * reads each run synchronized on the table instance.
 */
package lib;

public final class SyncTable extends ParallelArrayMap {
   @Override
   public final synchronized Object remove(final Object key) {
      return super.remove(key);
   }

   @Override
   public final synchronized Object pop(final int index) {
      return super.pop(index);
   }

   @Override
   public final synchronized void truncate(final int offset) {
      super.truncate(offset);
   }

   @Override
   public final synchronized ParallelArrayMap clearAll() {
      return super.clearAll();
   }

   @Override
   public final synchronized Object keyAt(final int row) {
      // The size check runs under the same lock as the read, so an index at or past the size
      // yields null rather than reaching super.keyAt.
      return row >= this.size() ? null : super.keyAt(row);
   }

   @Override
   public final synchronized Object valueAt(final int offset) {
      return offset >= this.size() ? null : super.valueAt(offset);
   }

   @Override
   public final ObjectMap copy() {
      return this.clearAll();
   }

   @Override
   public final Collection2 copy3() {
      return this.clearAll();
   }
}
