/*
 * Joins Sized and Source under one type that also declares int size().
 */
package lib;

public interface Counted extends Sized, Source {
   @Override
   int size();
}
