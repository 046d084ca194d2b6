/*
 * Spacer with long press enabled but not handled by itself.
 */
package lib;

public class PlainWidget extends Spacer {
    @Override public final boolean isLongPressEnabled() { return true; }
    @Override public final boolean canHandleLongPress() { return false; }
}
