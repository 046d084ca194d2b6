package lib;

/**
 * Draws an image using the selected draw mode.
 */
public class ImageViewer extends Button implements Surface2 {
    /** Private state */
    private Dimension2 sizeCache = null;
    /** Image */
    public Picture image;
    /** Opacity value. */
    public int opacity = 1;
    /** Scaling mode */
    public int scaleType = 1;

    /** Class ctor */
    public ImageViewer() {
        setCaption("ImageViewer");
    }

    @Override
    public Appearance createStyle() {
        return super.createStyle().setColorsNotified(0, 0xFF000000, 0x123456,
                0x123456, 0, 0xFF000000);
    }

    /**
     * On layout changed clears image scale cache
     * so that everything can be redone from scratch when
     * draw is called.
     */
    @Override
    public void onBoundsChanged(int x, int y, int w, int h) {
        sizeCache = null;
        super.onBoundsChanged(x, y, w, h);
    }

    /** Sets image and returns this object */
    public final ImageViewer setImage(Picture image) {
        this.image = image;
        sizeCache = null;
        return this;
    }

    /** Interaction mode (returns true, of course) */
    @Override
    public final boolean isLongPressEnabled() {
        return true;
    }

    /** Interaction mode (returns false, of course) */
    @Override
    public final boolean canHandleLongPress() {
        return false;
    }

    /**
     * Returns image scale type.
     */
    @Override
    public final int getScaleType() {
        return scaleType;
    }

    /**
     * Draws the image using the scale type
     */
    @Override
    public void paintContent(Canvas target) {
        Picture img;
        if ((img = image) == null || img.isClosed()) {
            return;
        }
        int originalWidth = image.getRemaining();
        int originalHeight = image.getFlags();
        int contentWidth = paddedBounds.width;
        int contentHeight = paddedBounds.height;
        switch (scaleType) {
            case 4: {
                if (sizeCache == null) {
                    sizeCache = new Dimension2(originalWidth, originalHeight
                    ).scaleToFit(paddedBounds.width, paddedBounds.height);
                }
                ImageTiler.paintScaled(img, target, opacity, 0, 0,
                        originalWidth, originalHeight, 0, 0,
                        sizeCache.width, sizeCache.height);
                break;
            }
            case 5: {
                if (sizeCache == null) {
                    sizeCache = new Dimension2(originalWidth, originalHeight
                    ).scaleToFit(contentWidth, contentHeight);
                }
                ImageTiler.paintScaled(img, target, opacity, 0, 0,
                        originalWidth, originalHeight,
                        (contentWidth - sizeCache.width) >> 1,
                        (contentHeight - sizeCache.height) >> 1,
                        sizeCache.width, sizeCache.height);
                break;
            }
            default: {
                ImageTiler.paintWithMode(img, scaleType, target, opacity, originalWidth, originalHeight,
                        contentWidth, contentHeight);
                break;
            }
        }
    }

    /**
     * Requests a layout refresh.
     */
    public void refresh3() {
        propagateLayout(this, null);
    }

    @Override
    public final int measureWidth(Canvas2 target, int size, int mode, int value, int mask) {
        Picture img = image;
        return img == null ? 0 : img.getRemaining();
    }

    @Override
    public final int measureHeight(Canvas2 target, int size, int mode, int value, int mask) {
        Picture img = image;
        return img == null ? 0 : img.getFlags();
    }

    /**
     * Returns the image as a drawn surface.
     */
    @Override
    public final Canvas2 getCanvas() {
        return image;
    }
}
