/*
 * A button that draws nothing and takes no space. It has no border, margin or padding, its content
 * painting is empty, and both measures return 0, so it only fills a slot in a layout.
 */
package lib;

public class Spacer extends Button {
    /** Custom styling */
    @Override
    public final Appearance createStyle() {
        return super.createStyle().setBorderAndColor(0, 0x123456)
                .setMargin(0, 0, 0, 0, true)
                .setPadding(0, 0, 0, 0, true);
    }

    /** Removes the text drawing sequence */
    @Override
    public final void paintContent(Canvas target) {/* No-op. */}

    /** Always returns 0 */
    @Override
    public final int measureWidth(Canvas2 target,
                                  int size, int mode, int value, int mask) {
        return 0;
    }

    /** Always returns 0 */
    @Override
    public final int measureHeight(Canvas2 target,
                                   int size, int mode, int value, int mask) {
        return 0;
    }
}
