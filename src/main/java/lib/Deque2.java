package lib;

public interface Deque2 extends SetView, Counted {
   int size3();

   Deque2 setSorted(boolean value);

   Deque2 push(Object value) throws InterruptedException;

   Deque2 pushAll(Iterable values);

   @Override
   Iterable elements();

   Object getAt(long index);

   boolean contains2(Object value);

   Deque2 reversed();
}
