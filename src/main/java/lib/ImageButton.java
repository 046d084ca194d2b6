package lib;

/**
 * Basic image button.
 */
public class ImageButton extends ImageLabel {
    /** Size of the icon (the line height of the button's font) */
    public int iconWidth, iconHeight;

    public ImageButton() {
        setCaption("ImageButton");
    }

    /** Adds a border */
    @Override
    public Appearance createStyle() {
        return super.createStyle().setBorderAndColor(1, 0x123456);
    }

    /** Interaction mode */
    @Override
    public final boolean isLongPressEnabled() {
        return true;
    }
}
