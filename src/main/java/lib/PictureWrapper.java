/*
 * Picture that delegates to an inner picture held in a public field, which must be set before use.
 * Pixel reads, channel count, flush and isClosed go straight to inner. writeTo and getAs first
 * pass inner through ImageOps2.crop and act on its result. Width and height report 0, because
 * getRemaining and getFlags are fixed at 0.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

public final class PictureWrapper extends Picture {
    public Picture inner;

    /**
     * Two wrappers are equal when their inner pictures are equal; a null inner on this side throws
     * NullPointerException.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PictureWrapper) {
            PictureWrapper other = (PictureWrapper) obj;

            return this.inner.equals(other.inner);
        }

        return false;
    }

    /**
     * Runs ImageOps2.crop again on every call; the result is not kept.
     */
    private PictureLoader toRenderable() {
        return ImageOps2.crop(this.inner, true, 0, 0, 0, 0);
    }

    @Override
    public final Canvas getCanvas() {
        Canvas canvas = inner.getCanvas();
        canvas.translate(0.0, 0.0);
        return canvas;
    }

    @Override
    public final int getRemaining() {
        return 0;
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    public final int getChannels() {
        return inner.getChannels();
    }

    @Override
    public final int getPixel(int x, int y) {
        return inner.getPixel(x, y);
    }

    @Override
    public final int[] readRegion(int[] out, int offset, int scanSize, int x, int y, int width, int height) {
        return inner.readRegion(out, offset, scanSize, x, y, width, height);
    }

    @Override
    public final void writeTo(OutputStream stream, boolean includeAlpha, String format, int quality)
            throws IOException {
        PictureLoader pic = toRenderable();
        pic.writeTo(stream, includeAlpha, format, quality);
    }

    @Override
    public final void flush() {
        inner.flush();
    }

    @Override
    public final boolean isClosed() {
        return inner.isClosed();
    }

    @Override
    public final Object getAs(Class type) {
        PictureLoader pic = toRenderable();
        return pic.getAs(type);
    }
}
