/*
 * Declares a Collection2 whose entries are reached by row as keys and values. It adds sub-list,
 * snapshot, truncate and copy operations.
 */
package lib;

public interface IntList extends Collection2 {

   IntList withSortedView(boolean sorted);

   @Override
   public void truncate(int offset);

   public int size2();

   public int indexOf(Object value);

   public IntList subList(int offset);

   public Object keyAt(int row);

   public IntList setValueAt(int index, Object value);

   public Object pop(int row);

   @Override
   Object[] keysArray(Object[] keys_out);

   Object[] snapshot();

   IntList copy4();

   IntList clearAll();

   Object valueAt(int row);

   /**
    * find, removeKey and contains are key-based aliases, so an implementation only supplies get,
    * remove and containsKey.
    */
   default Object find(Object key) {
      return get(key);
   }

   default Object removeKey(Object key) {
      return remove(key);
   }

   default boolean contains(Object key) {
      return containsKey(key);
   }

   default Collection2 clear() {
      return copy3();
   }
}
