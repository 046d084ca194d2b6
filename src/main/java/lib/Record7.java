/*
 * Adds a seventh slot. The final copy delegates to deepCopy, which runs all seven slots through
 * Concurrency.copyValue, and appendTo adds slot7 after the parent's slots.
 */
package lib;

public class Record7 extends Record6
{
   public Object slot7;

   @Override
   public final Record6 copy()
   {
      return deepCopy(true);
   }

   public Record7 deepCopy(boolean deep)
   {
      return new Record7(Concurrency.copyValue(this.key), Concurrency.copyValue(this.value),
         Concurrency.copyValue(this.third), Concurrency.copyValue(this.fourth), Concurrency.copyValue(
         this.fifth), Concurrency.copyValue(this.slot6), Concurrency.copyValue(this.slot7));
   }

   public Record7(Object a, Object b, Object c, Object d, Object e, Object f, Object g)
   {
      super(a, b, c, d, e, f);
      this.slot7 = g;
   }

   @Override
   public void appendTo(ObjectList2 list)
   {
      super.appendTo(list);
      list.add(this.slot7);
   }
}
