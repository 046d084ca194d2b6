package lib;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;

/**
 * The {@link Canvas} drawing on an AWT {@link Graphics2D}; made by {@link ByteSource#wrapGraphics}.
 */
final class AwtCanvas extends Canvas {
    private final Graphics2D g;
    /** Current paint colour (ARGB). */
    private int color;
    /** Current font, null until one is set. */
    private FontLoader font;
    private ClipRegion stroke;

    AwtCanvas(final Graphics2D g) {
        this.g = g;
        this.color = g.getColor() == null ? 0xFF000000 : g.getColor().getRGB();
    }

    /**
     * A {@link FontLoader} sets the font, a {@link ClipRegion} clips to its rectangles (an empty one is ignored),
     * a handle from {@link #getHandle()} restores that clip, {@code null} removes the clip.
     */
    @Override
    public final Canvas attach(final Object target) {
        if (target instanceof FontLoader) {
            return configure((FontLoader) target);
        }
        if (target instanceof ClipRegion) {
            final ClipRegion region = (ClipRegion) target;
            if (region.isEmpty()) {
                return this;
            }
            final Area area = new Area();
            for (int i = 0, n = region.size(); i < n; i++) {
                final Rect r = region.get(i);
                area.add(new Area(new java.awt.Rectangle(r.x, r.y, r.width, r.height)));
            }
            g.setClip(area);
            return this;
        }
        g.setClip((Shape) target);
        return this;
    }

    @Override
    public final Canvas configure(final FontLoader font) {
        this.font = font;
        if (font != null && font.font != null) {
            g.setFont(font.font);
        }
        return this;
    }

    @Override
    public final Canvas drawPicture(final Canvas2 source, final int x, final int y) {
        g.drawImage((Image) source.getAs(Image.class), x, y, null);
        return this;
    }

    /** Draws the source rectangle (sx1, sy1)-(sx2, sy2) into the rectangle (dx1, dy1)-(dx2, dy2). */
    @Override
    public final Canvas drawPictureRegion(final Canvas2 source, final int sx1, final int sy1, final int sx2, final int sy2,
            final int dx1, final int dy1, final int dx2, final int dy2) {
        g.drawImage((Image) source.getAs(Image.class), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
        return this;
    }

    /** Draws the text with its top at y. */
    @Override
    public final Canvas drawString(final String str, final int x, final int y) {
        g.drawString(str, x, y + g.getFontMetrics().getAscent());
        return this;
    }

    /** Draws the characters with their top at y. */
    @Override
    public final Canvas drawChars(final char[] chars, final int offset, final int len, final int x, final int y) {
        g.drawChars(chars, offset, len, x, y + g.getFontMetrics().getAscent());
        return this;
    }

    /**
     * Sets the rendering hints: the low nibble is the image interpolation (1 nearest neighbour, 2 bilinear,
     * 3 bicubic), bit 0x10 turns antialiasing on.
     */
    @Override
    public final Canvas setColor(final int hints) {
        switch (hints & 0x0F) {
        case 1:
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            break;
        case 2:
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            break;
        case 3:
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            break;
        }
        final Object aa = (hints & 0x10) != 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, (hints & 0x10) != 0
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return this;
    }

    /** Sets the paint colour (ARGB); the unset colour 0x123456 keeps drawing in the colour set before. */
    @Override
    public final Canvas setStyle(final int argb) {
        color = argb;
        if (argb != 0x123456) {
            g.setColor(new Color(argb, true));
        }
        return this;
    }

    /** Clips to the region, or removes the clip for {@code null}. */
    @Override
    public final Canvas setStroke(final ClipRegion region) {
        stroke = region;
        if (region == null) {
            g.setClip(null);
            return this;
        }
        return attach(region);
    }

    @Override
    public final ClipRegion getStroke() {
        return stroke;
    }

    /** The paint colour (ARGB). */
    @Override
    public final int getState() {
        return color;
    }

    /** Sets the font size. */
    @Override
    public final Canvas setLineWidth(final int size) {
        g.setFont(g.getFont().deriveFont((float) size));
        return this;
    }

    @Override
    public final Canvas setThickness(final int thickness) {
        g.setStroke(new BasicStroke(thickness));
        return this;
    }

    @Override
    public final Canvas drawRect(final int x, final int y, final int w, final int h) {
        g.drawRect(x, y, w, h);
        return this;
    }

    @Override
    public final Canvas fillRect(final int x, final int y, final int w, final int h) {
        g.fillRect(x, y, w, h);
        return this;
    }

    /** Clips to the rectangle (0, 0, w, h). */
    @Override
    public final void moveTo(final int w, final int h) {
        g.clipRect(0, 0, w, h);
    }

    @Override
    public final Canvas drawLine(final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
        return this;
    }

    @Override
    public final Canvas translate(final double dx, final double dy) {
        g.translate(dx, dy);
        return super.translate(dx, dy);
    }

    /** Fills the polygon. */
    @Override
    public final Canvas drawPolygon(final int[] x, final int[] y) {
        g.fillPolygon(x, y, Math.min(x.length, y.length));
        return this;
    }

    /** Rotates by the angle in degrees around (x, y). */
    @Override
    public final Canvas rotate(final double degrees, final double x, final double y) {
        g.rotate(Math.toRadians(degrees), x, y);
        return this;
    }

    /** Fills the rectangle with the colour, replacing the pixels (alpha included). */
    @Override
    public final Canvas drawRegion(final int argb, final int x, final int y, final int w, final int h) {
        final Composite composite = g.getComposite();
        final Color paint = g.getColor();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
        g.setColor(paint);
        g.setComposite(composite);
        return this;
    }

    @Override
    public final Canvas drawOval(final int x, final int y, final int w, final int h, final int arcWidth, final int arcHeight) {
        g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
        return this;
    }

    /** Fills the rectangle (the callers fill backgrounds, bars and swatches). */
    @Override
    public final Canvas fillOval(final int x, final int y, final int w, final int h) {
        g.fillRect(x, y, w, h);
        return this;
    }

    @Override
    public final boolean intersects(final int x, final int y, final int w, final int h) {
        return g.hitClip(x, y, w, h);
    }

    /** The current clip, to hand back to {@link #attach(Object)}. */
    @Override
    public final Object getHandle() {
        return g.getClip();
    }

    @Override
    public final void flush2() {
        g.dispose();
    }

    @Override
    public final FontLoader getColorSpace() {
        if (font == null) {
            font = new FontLoader();
            font.font = g.getFont();
        }
        return font;
    }

    private FontMetrics metrics() {
        return g.getFontMetrics();
    }

    /** Width of the text. */
    @Override
    public final int indexOfName(final String text) {
        return metrics().stringWidth(text);
    }

    /** Width of the character. */
    @Override
    public final int writeChar(final char c) {
        return metrics().charWidth(c);
    }

    /** Width of the first n characters. */
    @Override
    public final int writeChars(final char[] chars, final int n) {
        return metrics().charsWidth(chars, 0, n);
    }

    /** Line height of the current font. */
    @Override
    public final int getWidth() {
        return metrics().getHeight();
    }

    /** Line height of the current font. */
    @Override
    public final int getHeight() {
        return metrics().getHeight();
    }

    /** The native graphics. */
    @Override
    public final Object getAs(final Class type) {
        return g;
    }
}
