/*
 * Event handler that deliberately does nothing, discarding the code and both arguments.
 */
package lib;

final class NoOpActionOne implements EventHandler {
    @Override
    public final void onEvent(int code, Object first, Object second) {
    }
}
