/*
 * Base type for pictures. Width and height come from getRemaining and getFlags. Subclasses supply
 * pixel reads, channel count and encoding, and by default a picture is neither planar nor has
 * alpha.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Picture implements Canvas2 {
    public abstract Canvas getCanvas();

    /** Width in pixels. */
    @Override
    public int getWidth() {
        return getRemaining();
    }

    /** Height in pixels. */
    @Override
    public int getHeight() {
        return getFlags();
    }

    public boolean isPlanar() {
        return false;
    }

    public boolean hasAlpha() {
        return false;
    }

    /**
     * With copy true, it reads the whole picture into out at offset 0, with the scan width equal
     * to the width. Otherwise it ignores out and returns a new zeroed array of width*height.
     */
    public int[] copyPixels(int[] out, boolean copy) {
        if (copy) {
            return readRegion(out, 0, getRemaining(), 0, 0, getRemaining(), getFlags());
        }

        return new int[getRemaining() * getFlags()];
    }

    public abstract int[] readRegion(int[] out, int offset, int scanSize, int x, int y, int width, int height);

    public abstract int getPixel(int x, int y);

    public abstract int getChannels();

    public abstract void writeTo(OutputStream stream, boolean includeAlpha, String format, int quality)
            throws IOException;
}
