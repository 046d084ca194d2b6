package lib;

/**
 * Draws a picture rotated about a centre, with the chosen sampling (the rotation effect).
 */
public final class FilterRenderer {

    private FilterRenderer() {
    }

    /**
     * Draws the source rectangle (sx, sy, sw, sh) into the destination rectangle (dx, dy, dw, dh), rotated by
     * angle degrees about (cx, cy).
     * @param sampling a {@link SamplingMode}: 0 default, 1 nearest neighbour, 2 bilinear, 3 bicubic
     */
    public static Canvas apply(Canvas canvas, Picture src, int sx, int sy, int sw, int sh,
            int dx, int dy, int dw, int dh, int angle, int cx, int cy, int sampling) {
        if (sampling != SamplingMode.MODE_DEFAULT) {
            canvas.setColor(sampling);
        }
        canvas.rotate(angle, cx, cy);
        canvas.drawPictureRegion(src, sx, sy, sx + sw, sy + sh, dx, dy, dx + dw, dy + dh);
        canvas.rotate(-angle, cx, cy);
        return canvas;
    }
}
