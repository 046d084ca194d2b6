package lib;

import java.io.File;
import java.io.IOException;

/**
 * Label that shows an image next to its text.
 */
public class ImageLabel extends TextLabel implements Surface2 {
    /** Image */
    private Picture image;
    /** Original image file */
    public File imageFile;
    /** Scaling mode */
    public int scaleType = 1;
    /** Alignment */
    public int alignment = 0;
    /** Optional image width relative to the font height (above zero) */
    private float widthRatio = 0;
    /** Optional image height relative to the font height (above zero) */
    private float heightRatio = 0;
    /** Blur radius applied to the image (above zero) */
    public int shadowRadius = -1;
    /** Dilation radius applied to the image (above zero) */
    public int glowRadius = -1;

    /** Private state */
    private PictureLoader renderCache;
    private byte cacheState = 1;

    public ImageLabel() {
        setCaption("ImageLabel");
        setAlignment(32);
    }

    /**
     * Sets the image size relative to the font height,
     * or 0 to use the image's own size.
     */
    public final ImageLabel setRatio(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        if (scaleType == 1) {
            scaleType = 4;
        }
        markDirtyFrom(this);
        return this;
    }

    /** Returns true if no valid pictures have been set */
    private boolean isEmpty3() {
        return imageFile == null && image == null;
    }

    /** Sets an image file and loads the image from it */
    public ImageLabel setImageFile(File imageFile) {
        if (imageFile == null) {
            if (this.imageFile != null) {
                this.imageFile = null;
                clearRenderCache();
                markDirtyFrom(this);
                propagateLayout(this, null);
            }
        } else {
            this.imageFile = imageFile;
            setImage(PictureLoader.createFromFile(this.imageFile), true);
        }
        return this;
    }

    /**
     * Sets the image and refreshes the layout. With forceWrite set, does
     * nothing if the label's image already equals the provided one.
     */
    public ImageLabel setImage(Picture image, boolean forceWrite) {
        if (image == null && this.image == null) return this;
        if (this.image == null || image == null) {
            this.image = image;
            clearRenderCache();
            if (paddedBounds.width > 0 && paddedBounds.height > 0) {
                propagateLayout(this, null);
            } else {
                markDirtyFrom(this);
                propagateLayout(this, null);
            }
            return this;
        }
        if (!forceWrite || this.image != image) {
            if (scaleType == 1
                    && (this.image.getRemaining() != image.getRemaining() ||
                    this.image.getFlags() != image.getFlags())) {
                this.image = image;
                clearRenderCache();
                markDirtyFrom(this);
            } else {
                this.image = image;
                clearRenderCache();
                propagateLayout(this, null);
            }
        }
        return this;
    }

    /** Returns image or null; may load the image from file */
    public final Picture getImage() {
        if (image == null && imageFile != null) {
            try {
                // createFromFile may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                image = PictureLoader.createFromFile(imageFile);
                if (renderCache != null) {
                    renderCache.flush();
                    renderCache = null;
                }
            } catch (IOException e) {
                Log.log((byte) 4, e);
            }
        }
        return image;
    }

    /**
     * Returns image width attempting to load it from a file. If
     * widthRatio is defined then it uses that.
     */
    public final int measureWidth(Canvas2 target) {
        if (widthRatio == 0) {
            return getImage().getRemaining();
        }
        return Math.round(target.getWidth() * widthRatio);
    }

    /**
     * Returns image height attempting to load it from a file. If
     * heightRatio is defined then it uses that.
     */
    public final int measureHeight(Canvas2 target) {
        if (heightRatio == 0) {
            return getImage().getFlags();
        }
        return Math.round(target.getWidth() * heightRatio);
    }

    /** Releases resources used by a photo */
    private void clearRenderCache() {
        if (renderCache == null) return;
        renderCache.flush();
        renderCache = null;
    }

    /**
     * Creates a new cache from the image, applying blur and dilation when
     * set and scaling it to the given width and height. Releases the image
     * afterwards when it can be reloaded from the file.
     */
    private void renderImage(Picture image, int width, int height, int alignment) {
        if (image == null) return;
        if (shadowRadius > 0 || glowRadius > 0) {
            int[] pixels = image.copyPixels(null, true);
            if (shadowRadius > 0) {
                ColorRange.blur(pixels, image.getRemaining(), image.getRemaining(), image.getFlags(),
                        shadowRadius, shadowRadius, shadowRadius);
            }
            if (glowRadius > 0) {
                ColorRange.dilate(pixels, image.getRemaining(), image.getRemaining(), image.getFlags(),
                        glowRadius, glowRadius, glowRadius);
            }
            if (!image.hasAlpha()) {
                if (image instanceof PictureLoader) {
                    ((PictureLoader) image).fromPixels(pixels);
                } else {
                    image = PictureLoader
                            .create(image.getRemaining(), image.getFlags(), image.getChannels(), false);
                    ((PictureLoader) image).fromPixels(pixels);
                }
            }
        }
        if (scaleType == 3) {
            renderCache = ImageTiler.renderTiled(image,
                    image.getChannels(), false, scaleType, alignment,
                    0, 0, image.getRemaining(), image.getFlags(), width, height);
        } else {
            Dimension2 b = new Dimension2(image.getRemaining(), image.getFlags())
                    .scaleToFit(width, height);
            renderCache = ImageTiler.renderTiled(image,
                    image.getChannels(), false, scaleType, alignment,
                    0, 0, image.getRemaining(), image.getFlags(), b.width, b.height);
        }
        if (imageFile != null && this.image != null) {
            this.image.flush();
            this.image = null;
        }
    }

    /** Returns the scaled render cache, half transparent when not visible; locked against a thread that takes the image meanwhile */
    private synchronized PictureLoader getRenderedImage(int width, int height) {
        if (cacheState >= 0) {
            if (visible) {
                if (cacheState == 0) {
                    cacheState = 1;
                    if (renderCache != null) {
                        renderCache.flush();
                    }
                    renderCache = null;
                    renderImage(getImage(), width, height, alignment);
                    return renderCache;
                }
            } else {
                if (cacheState == 1) {
                    cacheState = 0;
                    if (renderCache == null) {
                        renderImage(getImage(), width, height, alignment);
                    }
                    int[] pixels = renderCache.copyPixels(null, true);
                    for (int ix = pixels.length; --ix >= 0; ) {
                        int opacity = (pixels[ix] & 0xFF000000) >>> 24;
                        if (opacity > 128) {
                            pixels[ix] &= 0xFFFFFF;
                            pixels[ix] |= 0x80000000;
                        }
                    }
                    if (!renderCache.hasAlpha()) {
                        renderCache.fromPixels(pixels);
                    }
                    return renderCache;
                }
            }
        }
        if (renderCache == null) {
            renderImage(getImage(), width, height, alignment);
        }
        return renderCache;
    }

    /** Custom render */
    @Override
    public final void paintContent(Canvas target) {
        // Image draw
        int width = paddedBounds.width;
        int height = paddedBounds.height;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (!isEmpty3()) {
            target.setColor(alignment & 0x0F);
            Picture img;
            switch (scaleType) {
                case 1: {
                    img = getImage();
                    target.drawPicture(img, 0, 0);
                    break;
                }
                case 2:
                case 5: {
                    img = getRenderedImage(width, height);
                    target.drawPicture(img,
                            (width - img.getRemaining()) >> 1,
                            (height - img.getFlags()) >> 1);
                    break;
                }
                case 6: {
                    img = getImage();
                    ImageTiler.paintFit(img, scaleType, target, 0,
                            width, height);
                    break;
                }
                default: {
                    img = getRenderedImage(width, height);
                    target.drawPicture(img, 0, 0);
                    break;
                }
            }
            if (isEmpty()) {
                return;
            }
            target.translate(img.getRemaining() + 2, 0.0);
        }
        super.paintContent(target);
    }

    /** Measures text width and image width when necessary */
    @Override
    public final int measureWidth(Canvas2 target,
                                  int size, int mode, int value, int mask) {
        if (isEmpty3()) {
            return super.measureWidth(target, size, mode, value, mask);
        } else if (isEmpty()) {
            target.configure(style.getFont());
            return measureWidth(target);
        }
        int width = super.measureWidth(target, size, mode, value, mask);
        return measureWidth(target) + width + 2;
    }

    /**
     * Measures text height and image height when necessary.
     */
    @Override
    public final int measureHeight(Canvas2 target,
                                   int size, int mode, int value, int mask) {
        if (isEmpty3()) {
            return super.measureHeight(target, size, mode, value, mask);
        } else if (isEmpty()) {
            target.configure(style.getFont());
            return measureHeight(target);
        }
        int width = super.measureHeight(target, size, mode, value, mask);
        return MathUtils.max(width, measureHeight(target));
    }

    /**
     * Releases the render cache only if it exists and the size changes.
     */
    @Override
    public final void onBoundsChanged(int x, int y, int w, int h) {
        if (renderCache != null) {
            if (w != paddedBounds.width || h != paddedBounds.height) {
                renderCache.flush();
                renderCache = null;
            }
        }
        super.onBoundsChanged(x, y, w, h);
    }

    /**
     * Returns image scale type.
     */
    @Override
    public final int getScaleType() {
        return scaleType;
    }

    /**
     * Returns the image as a drawn surface.
     */
    @Override
    public final Canvas2 getCanvas() {
        return getImage();
    }
}
