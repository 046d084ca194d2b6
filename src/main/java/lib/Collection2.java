/*
 * Declares a sized ObjectMap that adds copy3 and a sorted-view switch.
 */
package lib;

public interface Collection2 extends Sized, ObjectMap {
   Collection2 copy3();

   Collection2 withSortedView(boolean sorted);

   @Override
   public Object get(Object row);
}
