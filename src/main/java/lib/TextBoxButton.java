/*
 * Text box styled like a text button. It reports all input as invalid but accepts every flag and
 * mode, with tooltip mode -1 and a fixed caption.
 */
package lib;

public class TextBoxButton extends TextBox {
    public TextBoxButton() { this.toolTipMode = -1; this.setCaption("TextBoxButton"); }
    @Override public Appearance createStyle() { return super.createStyle().copyFrom(new TextButton().style); }
    @Override public final boolean isValidInput() { return false; }
    @Override public final boolean supportsFlag(final int mask) { return true; }
    @Override public final boolean supportsMode(final int mode) { return true; }
}
