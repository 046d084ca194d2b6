/*
 * Reports and sets an enabled flag; the setter returns a Toggleable, allowing chaining.
 */
package lib;

public interface Toggleable {
	boolean isEnabled();

	Toggleable setEnabled2(boolean b);
}
