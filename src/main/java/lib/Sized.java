/*
 * Contract for a container that reports its size and truncates to n.
 */
package lib;

public interface Sized {

    int size();

    void truncate(int n);

}
