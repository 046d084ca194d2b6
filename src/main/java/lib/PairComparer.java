/*
 * Single-method comparison of two arbitrary objects, returning an int.
 */
package lib;

public interface PairComparer {

    int compare(Object a, Object b);

}
