package lib;

/**
 * Basic text button.
 */
public class TextButton extends TextLabel {
    public TextButton() {
        setCaption("TextButton");
    }

    /**
     * Adds a border.
     */
    @Override
    public Appearance createStyle() {
        return super.createStyle().setBorderAndColor(1, 0x123456);
    }

    /** Long-press is enabled */
    @Override
    public boolean isLongPressEnabled() {
        return true;
    }
}
