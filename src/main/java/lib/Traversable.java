/*
 * Contract for anything exposing its elements as an Iterable for looping.
 */
package lib;

public interface Traversable {

    Iterable elements();

}
