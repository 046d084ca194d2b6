/*
 * Adapts a BufferedImage to the PictureLoader calls: size, channel count, pixel reads and writes,
 * a drawing canvas, encoding to a stream, and release. Pixel reads and writes go through getRGB
 * and setRGB. The exception is copyPixels on a single-bank packed int image, which hands back the
 * image's own array. After flush the image field is null and isClosed reports true; the other
 * members all use the image, so flush has to be the last call.
 */
package lib;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * A picture held in an AWT {@link BufferedImage}.
 */
public final class BufferedImageBitmap extends PictureLoader {
    /**
     * Set to null by flush, which is what isClosed tests.
     */
    private BufferedImage image;

    public BufferedImageBitmap(final BufferedImage image) {
        this.image = image;
    }

    @Override
    public final Canvas getCanvas() {
        // Each call makes a new Graphics2D; the returned AwtCanvas disposes it in flush2, so the
        // caller should call that when done drawing.
        return ByteSource.wrapGraphics(image.createGraphics());
    }

    @Override
    public final int getRemaining() {
        // The image width serves as getRemaining.
        return image.getWidth();
    }

    @Override
    public final int getFlags() {
        // The image height serves as getFlags.
        return image.getHeight();
    }

    @Override
    public final int getChannels() {
        return FrameDisplay.toTransparency(image.getTransparency());
    }

    @Override
    public final int getPixel(final int x, final int y) {
        return image.getRGB(x, y);
    }

    @Override
    public final int[] readRegion(final int[] out, final int offset, final int scanSize, final int x, final int y,
            final int width, final int height) {
        // Fills out from offset with rows scanSize ints apart, in default ARGB; a null out makes
        // getRGB allocate and return a new array.
        return image.getRGB(x, y, width, height, out, offset, scanSize);
    }

    /** Whether the pixel array of the image is a packed int array that can be handed out live. */
    private boolean isPacked() {
        final int type = image.getType();
        // Only INT_RGB and INT_ARGB images backed by one DataBufferInt bank qualify; a
        // TYPE_3BYTE_BGR image, for example, takes the copying path.
        return (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB)
                && image.getRaster().getDataBuffer() instanceof DataBufferInt
                && image.getRaster().getDataBuffer().getNumBanks() == 1;
    }

    /** True when {@link #copyPixels} hands out the live pixels, which need no writing back. */
    @Override
    public final boolean hasAlpha() {
        return isPacked();
    }

    @Override
    public final int[] copyPixels(final int[] out, final boolean copy) {
        if (isPacked()) {
            // Ignores out and copy: this is the live backing array, so writes to it change the
            // image directly.
            return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        }
        return super.copyPixels(out, copy);
    }

    @Override
    public final PictureLoader withPixels(final int[] pixels, final int scanSize, final int x, final int y,
            final int width, final int height) {
        // Reads pixels from index 0 of the array, rows scanSize apart.
        image.setRGB(x, y, width, height, pixels, 0, scanSize);
        return this;
    }

    /** Writes the image with ImageIO in the format; the quality (0-100) is used by lossy formats such as JPEG. */
    @Override
    public final void writeTo(final OutputStream stream, final boolean includeAlpha, final String format, final int quality)
            throws IOException {
        BufferedImage img = image;
        // JPEG, and any request without alpha, get an opaque TYPE_INT_RGB copy; drawing the source
        // onto it drops the alpha. An image already of that type is used as is.
        if (!includeAlpha || "jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format)) {
            if (img.getType() != BufferedImage.TYPE_INT_RGB) {
                img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                final Graphics2D g = img.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
            }
        }
        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            // A format with no registered writer fails with the format name as the message.
            throw new IOException(format);
        }
        final ImageWriter writer = writers.next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            final ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality 0 or less keeps the writer's default; values above 100 are clamped, so 85
            // becomes 0.85f and 150 becomes 1.0f.
            if (param.canWriteCompressed() && quality > 0) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Explicit mode needs a compression type, so the first one offered is chosen when
                // none is set.
                if (param.getCompressionType() == null) {
                    param.setCompressionType(param.getCompressionTypes()[0]);
                }
                param.setCompressionQuality(Math.min(100, quality) / 100f);
            }
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // Runs whether or not the write succeeds.
            writer.dispose();
        }
    }

    @Override
    public final void flush() {
        if (image != null) {
            image.flush();
        }
        image = null;
    }

    @Override
    public final boolean isClosed() {
        return image == null;
    }

    /** The {@link BufferedImage}. */
    @Override
    public final Object getAs(final Class type) {
        // The requested type is ignored.
        return image;
    }
}
