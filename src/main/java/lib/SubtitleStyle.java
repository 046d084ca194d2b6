/*
 * Holds one subtitle style's name, font, flags, margins, size and colours. parseColor turns a hex
 * or decimal colour field into opaque ARGB. getFont builds the font lazily from the clamped size
 * times the scale, and caches it along with that scale.
 */
package lib;

public final class SubtitleStyle {
    String name;
    String fontName, activeFontName;
    int styleFlags;

    int marginLeft = 0, marginRight = 0, marginVertical = 0;
    int fontSize;
    int primaryColour = 0xFF_FF_FF_FF, backColour = 0xFF_00_00_00, outlineColour = 0xFF_00_00_00;

    FontLoader font;
    private float cachedScale = 1f;

    static int parseColor(char[] s, int offset, int count, int def) {
        char[] str = s;
        int off = offset, len = count;
        if (len <= 0) return def;
        // A second char of 'H' marks hex order blue, green, red. With eight or more digits the
        // leading pair is skipped and alpha stays 0xFF, so "&H00FF8000" gives blue 0xFF, green
        // 0x80 and red 0x00.
        if (len > 1 && str[off + 1] == 'H') { // ABGR
            off += 2;
            len -= 2;
            if (len >= 8) {
                off += 2;
                len -= 2;
            }
            int r = 0, g = 0, b = 0;
            if (len > 1) {
                b = (int) Bytes.parseHex(str, off, off + 2);
                if (len > 3) {
                    off += 2;
                    g = (int) Bytes.parseHex(str, off, off + 2);
                    if (len > 5) {
                        off += 2;
                        r = (int) Bytes.parseHex(str, off, off + 2);
                    }
                }
            } else if (len > 0) {
                b = Bytes.parseHexDigit(str[off]);
            }
            return ColorRange.packArgbChannels(0xFF, r, g, b);
        }
        // A decimal value keeps red in its low byte and blue in its high byte, so 255 gives red
        // 255, green 0 and blue 0.
        final int bgr = (int) Bytes.parseNumber(new String(str, off, len), 0, len); // SSA v4: decimal BGR
        return ColorRange.packArgbChannels(0xFF, bgr & 0xFF, bgr >> 8 & 0xFF, bgr >> 16 & 0xFF);
    }

    SubtitleStyle() { }

    public final FontLoader getFont(float scale, int minSize, int maxSize) {
        while (true) {
            if (font == null) {
                int size = (int) Math.ceil(MathUtils.clamp(fontSize, minSize, maxSize) * scale);
                font = FontLoader.createFont(activeFontName, false, null, styleFlags, size);
                cachedScale = scale;
            } else if (cachedScale != scale) {
                font = null;
                continue;
            }
            return font;
        }
    }
}
