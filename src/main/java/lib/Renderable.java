/*
 * Empty marker interface; implementing it adds no methods or behaviour.
 */
package lib;

public interface Renderable {
}
