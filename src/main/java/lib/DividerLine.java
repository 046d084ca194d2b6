/*
 * A button drawn as a horizontal divider: a band of `thickness` pixels in the disabled color, with
 * a half-thick band below it in the disabled background color. Its width follows the space
 * offered, and its height fits both bands.
 */
package lib;

public final class DividerLine extends Button {
    private final int thickness;

    /**
     * Initializes a new divider line with the given thickness
     */
    public DividerLine(int thickness) {
        setCaption("HLine");
        this.thickness = thickness;
    }

    /**
     * Initializes a new 1-pixel divider line
     */
    public DividerLine() {
        this(1);
        // Margins are set after delegating, so only the default one-pixel line gets them.
        style.setMargin(6, 6, 2, 2, false);
    }

    @Override
    public final Appearance createStyle() {
        return super.createStyle().setColorsNotified(0x123456,
                0x123456, 0x123456, 0x123456, 0xFFCCCCCC, 0xFFFFFFFF);
    }

    @Override
    public final int measureWidth(Canvas2 target, int rect, int mode, int intersect, int styleWidth) {
        switch (mode) {
            case 1:
                // Mode 1 asks for the narrowest width, otherwise the line takes the whole offered
                // width.
                return 1;
        }
        return rect;
    }

    @Override
    public final int measureHeight(Canvas2 target, int rect, int mode, int intersect, int styleHeight) {
        // Covers both bands: thickness 3 gives 3 + 3/2 = 4 pixels.
        return thickness + thickness / 2;
    }

    @Override
    public final void paintContent(Canvas target) {
        // A zero or negative thickness draws nothing.
        if (thickness > 0) {
            target.setStyle(style.colorDisabled);
            target.fillOval(0, 0, paddedBounds.width, thickness);
            target.setStyle(style.colorDisabledBackground);
            target.fillOval(0, thickness, paddedBounds.width, thickness / 2);
        }
    }
}
