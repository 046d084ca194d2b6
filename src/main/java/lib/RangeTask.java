/*
 * Runs one chunk of a parallel loop, calling body with start, start + step and so on while the
 * index stays below the exclusive end; a chunk [0,9) with step 3 visits 0, 3 and 6.
 */
package lib;

final class RangeTask implements Task
{
   private final int start;
   private final int end;
   private final EventListener body;
   private final Object arg;
   private final Object arg2;
   private final int step;

   RangeTask(int start, int end, EventListener body, Object arg, Object arg2, int step)
   {
      this.start = start;
      this.end = end;
      this.body = body;
      this.arg = arg;
      this.arg2 = arg2;
      this.step = step;
   }

   @Override
   public final void execute()
   {
      int i = this.start;

      while (true)
      {
         if (i < this.end)
         {
            this.body.onEvent(i, this.arg, this.arg2);
            i += this.step;
            continue;
         }

         break;
      }
   }
}
