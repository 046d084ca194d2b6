/*
 * Extends the eight-slot Record8 with a ninth value, value2. appendTo adds it after the parent's
 * output, and copyMaybeDeep carries it into the copy.
 */
package lib;

public final class ValueNode extends Record8 {
   public Object value2;

   public ValueNode(final Object key0, final Object key1, final Object key2, final Object key3, final Object key4, final Object key5, final Object key6, final Object key7, final Object value) {
      super(key0, key1, key2, key3, key4, key5, key6, key7);
      this.value2 = value;
   }

   @Override
   public final void appendTo(final ObjectList2 list) {
      super.appendTo(list);
      list.add(this.value2);
   }

   @Override
   public final Record8 copyMaybeDeep(final boolean scanLabels) {
      // With scanLabels true, all nine fields go through Concurrency.copyValue; otherwise the new
      // node gets the same references, in the same order.
      if (scanLabels) {
         return new ValueNode(Concurrency.copyValue(this.key), Concurrency.copyValue(this.value), Concurrency.copyValue(this.third), Concurrency.copyValue(this.fourth), Concurrency.copyValue(this.fifth),
               Concurrency.copyValue(this.slot6), Concurrency.copyValue(this.slot7), Concurrency.copyValue(this.slot8), Concurrency.copyValue(this.value2));
      }
      return new ValueNode(this.key, this.value, this.third, this.fourth, this.fifth, this.slot6, this.slot7, this.slot8, this.value2);
   }
}
