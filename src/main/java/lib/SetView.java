/*
 * Declares a traversable, sized view that accepts values through offer.
 */
package lib;

public interface SetView extends Traversable, Sized {
   boolean offer(Object obj);

   boolean contains(Object obj);

   Object[] toArray(Object[] values);
}
