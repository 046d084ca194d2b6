/*
 * Runs the helper half of one QuickSorter split on its own thread, then releases the OneShotGate
 * that the parent polls. descending selects [pivot, end) when true and [start, pivot) otherwise.
 * depth passes on the remaining thread budget.
 */
package lib;

final class SortTask implements Runnable {
   private final boolean descending;
   private final Object[] array;
   private final int pivot;
   private final int end;
   private final PairComparer comparator;
   private final int depth;
   private final int start;
   private final OneShotGate latch;

   SortTask(final boolean descending, final Object[] array, final int pivot, final int end, final PairComparer comparator, final int depth, final int start, final OneShotGate latch) {
      this.descending = descending;
      this.array = array;
      this.pivot = pivot;
      this.end = end;
      this.comparator = comparator;
      this.depth = depth;
      this.start = start;
      this.latch = latch;
   }

   @Override
   public final void run() {
      if (this.descending) {
         QuickSorter.sort(this.array, this.pivot, this.end, this.comparator, (this.depth));
      } else {
         QuickSorter.sort(this.array, this.start, this.pivot, this.comparator, (this.depth));
      }
      { // Release the thread waiting on the gate
         final OneShotGate g;

         // notify needs flag's monitor held. The flag is cleared before notifying, and only after
         // the sort returns normally.
         synchronized ((g = this.latch).flag) {
            g.flag.set(false);
            g.flag.notify();
         }
      }
   }
}
