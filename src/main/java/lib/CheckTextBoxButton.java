/*
 * Text box button styled like a text label, with long press turned off.
 */
package lib;

public final class CheckTextBoxButton extends TextBoxButton {
    @Override public final Appearance createStyle() { return super.createStyle().copyFrom(new TextLabel().style); }
    @Override public final boolean isLongPressEnabled() { return false; }
}
