/*
 * Text label with long press enabled but not handled by itself.
 */
package lib;

public final class PanelItem extends TextLabel {
    @Override public final boolean isLongPressEnabled() { return true; }
    @Override public final boolean canHandleLongPress() { return false; }
}
