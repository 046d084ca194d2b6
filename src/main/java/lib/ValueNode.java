package lib;

public final class ValueNode extends Record8 {
   public Object value;

   public ValueNode(final Object key0, final Object key1, final Object key2, final Object key3, final Object key4, final Object key5, final Object key6, final Object key7, final Object value) {
      super(key0, key1, key2, key3, key4, key5, key6, key7);
      this.value = value;
   }

   @Override
   public final void appendTo(final ObjectList2 list) {
      super.appendTo(list);
      list.add(this.value);
   }

   @Override
   public final Record8 copyMaybeDeep(final boolean scanLabels) {
      if (scanLabels) {
         return new ValueNode(Concurrency.copyValue(this.first), Concurrency.copyValue(this.second), Concurrency.copyValue(this.third), Concurrency.copyValue(this.fourth), Concurrency.copyValue(this.fifth),
               Concurrency.copyValue(this.sixth), Concurrency.copyValue(this.seventh), Concurrency.copyValue(this.eighth), Concurrency.copyValue(this.value));
      }
      return new ValueNode(this.first, this.second, this.third, this.fourth, this.fifth, this.sixth, this.seventh, this.eighth, this.value);
   }
}
