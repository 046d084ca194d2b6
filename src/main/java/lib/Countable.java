/*
 * Declares one contract: an object that reports its size as an int.
 */
package lib;

public interface Countable {
	int getSize();
}
