/*
 * Declares an emptiness check plus peekValue and nextValue, each returning an Object.
 */
package lib;

public interface Source {
   boolean isEmpty();

   Object peekValue();

   Object nextValue();
}
