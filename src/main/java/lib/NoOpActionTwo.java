/*
 * Second do-nothing event handler; every event passed to it is ignored.
 */
package lib;

final class NoOpActionTwo implements EventHandler {
    @Override
    public final void onEvent(int code, Object first, Object second) {
    }
}
