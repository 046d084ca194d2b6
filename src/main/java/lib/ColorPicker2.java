/*
 * Produces random colours between two packed bounds for callers that keep earlier picks in the
 * public colors list. pickColor draws from a RandomSource, scans colors from the last entry back,
 * and returns the draw with the alpha mask ORed in.
 */
package lib;

public final class ColorPicker2 {

    public final ObjectList2 colors = new ObjectList();
    private final RandomSource blender = new RandomSource();

    private int alphaMask;

    private final int darkColor = ColorRange.packOpaqueRgb(80, 80, 80);
    private final int lightColor = ColorRange.packOpaqueRgb(255, 255, 255);

    private ColorPicker2() {
        // -16777216 is 0xFF000000, so the OR in pickColor sets the alpha byte to 255.
        this.alphaMask = -16777216;
    }

    public ColorPicker2(byte b) {
        this();
    }

    public final int pickColor() {
        int color = this.blender.nextInRange(this.darkColor, this.lightColor);

        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;

        // Compares against the existing colors; the outcome does not change the result.
        for (int i = this.colors.size(); --i >= 0; ) {
            int c = (int) this.colors.get(i);

            int r2 = (c >>> 16) & 0xFF;
            int g2 = (c >>> 8) & 0xFF;
            int b2 = c & 0xFF;

            if (MathUtils.abs(r - r2) > 10 || MathUtils.abs(g - g2) > 10 || MathUtils.abs(b - b2) > 10) {
                break;
            }
        }

        return color | this.alphaMask;
    }

}
