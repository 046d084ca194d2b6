/*
 * Declares a deque-style contract over SetView and Counted. Its default methods route add and
 * append through offer, peek through peekValue, and poll and take through nextValue.
 */
package lib;

public interface Deque2 extends SetView, Counted {
   int capacity();

   Deque2 setSorted(boolean value);

   Deque2 push(Object value) throws InterruptedException;

   Deque2 pushAll(Iterable values);

   @Override
   Iterable elements();

   Object getAt(long index);

   boolean contains2(Object value);

   Deque2 clear();

   default boolean add(Object value) {
      return offer(value);
   }

   default boolean append(Object value) {
      return offer(value);
   }

   default Object peek() {
      return peekValue();
   }

   default Object poll() {
      return nextValue();
   }

   default Deque2 put(Object value) {
      try {
         // Calling push from put turns its checked InterruptedException into an undeclared throw,
         // so callers of put need no throws clause.
         return push(value);
      } catch (InterruptedException e) {
         // rethrow never returns normally, and the throw keyword here only satisfies the compiler.
         throw rethrow(e);
      }
   }

   default Object take() {
      return poll();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }
}
