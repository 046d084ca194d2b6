/*
 * Declares two no-argument methods, current and next, each returning an Object.
 */
package lib;

public interface Holder {
   Object current();

   Object next();
}
