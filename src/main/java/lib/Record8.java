/*
 * Adds an eighth slot and routes the inherited copy and deepCopy calls to copyMaybeDeep(true), so
 * both return a Record8 with every slot passed through copyValue. Only copyMaybeDeep(false) builds
 * a Record8 that shares the same slot objects.
 */
package lib;

public class Record8 extends Record7
{
   public Object slot8;

   @Override
   public final Record7 deepCopy(boolean deep)
   {
      return copyMaybeDeep(true);
   }

   public Record8 copyMaybeDeep(boolean deep)
   {
      return deep ? new Record8(Concurrency.copyValue(this.key), Concurrency.copyValue(this.value),
         Concurrency.copyValue(this.third), Concurrency.copyValue(this.fourth), Concurrency.copyValue(
         this.fifth), Concurrency.copyValue(this.slot6), Concurrency.copyValue(
         this.slot7), Concurrency.copyValue(this.slot8)) : new Record8(this.key, this.value,
         this.third, this.fourth, this.fifth, this.slot6, this.slot7, this.slot8);
   }

   public Record8(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h)
   {
      super(a, b, c, d, e, f, g);
      this.slot8 = h;
   }

   @Override
   public void appendTo(ObjectList2 list)
   {
      super.appendTo(list);
      list.add(this.slot8);
   }
}
