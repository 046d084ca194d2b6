package lib;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.InputStream;
import javax.imageio.ImageIO;
import lombok.SneakyThrows;

/**
 * The picture and font provider on AWT: wraps {@link BufferedImage}s, makes pictures and surfaces,
 * loads icons and image files, makes fonts.
 */
public final class AwtImageFactory implements Canvas2 {

    @Override
    public final boolean equals(final Object obj) {
        return !(obj == null || obj.getClass() != this.getClass());
    }

    @Override
    public final int hashCode() {
        return AwtImageFactory.class.hashCode();
    }

    @Override
    public final boolean isEmpty4() {
        return true;
    }

    /** Wraps a {@link BufferedImage}; any other AWT image or rendered image is copied into one first. */
    @Override
    public final Canvas2 append2(final Object value) {
        if (value instanceof BufferedImage) {
            return new BufferedImageBitmap((BufferedImage) value);
        }
        if (value instanceof Image) {
            final Image image = (Image) value;
            final BufferedImage copy = new BufferedImage(Math.max(1, image.getWidth(null)),
                    Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = copy.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return new BufferedImageBitmap(copy);
        }
        if (value instanceof RenderedImage) {
            final RenderedImage image = (RenderedImage) value;
            final BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g = copy.createGraphics();
            g.drawRenderedImage(image, new AffineTransform());
            g.dispose();
            return new BufferedImageBitmap(copy);
        }
        return null;
    }

    /** A volatile surface for a window component, else a picture in memory. */
    @Override
    public final Picture createSurface(final int width, final int height, final int channels, final Object tag) {
        if (tag instanceof Component) {
            return new VolatileImageBuffer((Component) tag, width, height, channels);
        }
        if (tag == null) {
            return createMask(width, height, channels, false);
        }
        return null;
    }

    @Override
    public final PictureLoader createMask(final int width, final int height, final int channels, final boolean immediate) {
        return new BufferedImageBitmap(new BufferedImage(width, height, FrameDisplay.toImageType(channels)));
    }

    /** An icon of the icon set, else a resource; no name gives a blank icon. */
    @Override
    @SneakyThrows
    public final PictureLoader loadFromName(final String name) {
        if (name == null) {
            return createMask(32, 32, 2, false);
        }
        final File file = FontLoader.getStyleFile(name);
        if (file.isFile()) {
            return loadFromFile(file);
        }
        try (InputStream in = AwtImageFactory.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                return null;
            }
            final BufferedImage image = ImageIO.read(in);
            return image == null ? null : new BufferedImageBitmap(image);
        }
    }

    /** Reads the image file; an unreadable file throws its {@link java.io.IOException}. */
    @Override
    @SneakyThrows
    public final PictureLoader loadFromFile(final File file) {
        final BufferedImage image = ImageIO.read(file);
        return image == null ? null : new BufferedImageBitmap(image);
    }

    @Override
    public final FontLoader openStream(final String name, final boolean preferFile, final String fallbackName, final int style,
            final int size) {
        return new FontLoader(name, preferFile, fallbackName, style, size);
    }
}
