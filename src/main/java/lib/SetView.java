package lib;

public interface SetView extends Traversable, Sized {
   boolean remove(Object obj);

   boolean contains(Object obj);

   Object[] toArray(Object[] values);
}
