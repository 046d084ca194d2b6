/*
 * Adds a sixth slot to the five-slot entry. copy runs every slot through Concurrency.copyValue,
 * and appendTo adds slot6 after the parent's slots.
 */
package lib;

public class Record6 extends QuintEntry
{
   public Object slot6;

   @Override
   public Record6 copy()
   {
      return new Record6(Concurrency.copyValue(this.key), Concurrency.copyValue(this.value),
         Concurrency.copyValue(this.third), Concurrency.copyValue(this.fourth), Concurrency.copyValue(
         this.fifth), Concurrency.copyValue(this.slot6));
   }

   public Record6(Object a, Object b, Object c, Object d, Object e, Object f)
   {
      super(a, b, c, d, e);
      this.slot6 = f;
   }

   @Override
   public void appendTo(ObjectList2 list)
   {
      super.appendTo(list);
      list.add(this.slot6);
   }
}
