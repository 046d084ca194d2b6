/*
 * Declares an index-addressed object list with positional insert, replace and remove. It also
 * offers copy, trim and read-only views.
 */
package lib;

public interface ObjectList2 extends Traversable, Holder, Counted {
   ObjectList2 copy();

   @Override
   Iterable elements();

   ObjectList2 add(Object value);

   ObjectList2 insertAt(int index, Object value);

   ObjectList2 addAll(Traversable values);

   Object get(int index);

   ObjectList2 set(int index, Object value);

   boolean contains(Object value);

   int indexOf(Object value);

   boolean remove(Object value);

   Object removeAt(int index);

   ObjectList2 clear();

   Object[] toArray(Object[] array);

   int growthHint();

   ObjectList2 trim();

   ObjectList2 unmodifiable();

   /**
    * elementAt, first, items and removeLast add no behavior of their own; they forward to get,
    * peekValue, elements and next.
    */
   default Object elementAt(int index) {
      return get(index);
   }

   default Object first() {
      return peekValue();
   }

   default Iterable items() {
      return elements();
   }

   default Object removeLast() {
      return next();
   }
}
