/*
 * Builds a per-pixel opacity mask for a layer from a color key found in its source picture. After
 * the base options are applied, the picture is loaded and a dominant value is sought as the key. A
 * parallel row task then fills a row-to-column map of key matches and a shared match count. With
 * fewer than half the pixels matching, that key mask is kept and flagged as inverted; otherwise it
 * is rewritten in place as opacity values.
 */
package lib;

public class ColorKeyMaskEffect extends ImageOptions {

    @Override
    public final void applyValues(final Container param, final Layer owner, final ActionDispatcher dispatcher, final boolean previewMode) {
        super.applyValues(param, owner, dispatcher, previewMode);

        if (this.file == null) return;
        final Picture sourceImage;
        // getRemaining and getFlags are used as width and height, and they bound every row and
        // column loop below.
        final int width = (sourceImage = PictureLoader.createFromFile(this.file)).getRemaining();
        final int height = sourceImage.getFlags();

        if (enabled || sourceImage.getChannels() != 0) {
            final long colorKey;
            // A negative result means no key was found, so control falls through to clearing the
            // mask.
            if ((colorKey = MathUtils.findDominantValue(sourceImage)) >= 0) {
                this.extraOptions = null;
                this.mask = new ParallelArrayMap(height);
                final ParallelArrayMap mask = this.mask;
                final int[] params = sourceImage.copyPixels(null, true);
                // Key color, split into its channels for the worker
                final int key = (int) colorKey;
                // A one-element array lets all row tasks add their matches into a single shared
                // total.
                final int[] counter = new int[1];
                Concurrency.runParallel(0, height, new HistogramRowTask(width, width, params, key,
                        counter, colorKey == 0 ? 1 : 3, mask, key >>> 24, key >>> 16 & 0xFF,
                        key >>> 8 & 0xFF, key & 0xFF));
                // After the parallel fill, each row map is trimmed, counting down from the last
                // index to 0.
                int count = mask.size;
                while (--count >= 0) {
                    ((ParallelArrayMap) mask.valueAt(count)).trimToSize();
                }
                mask.trimToSize();
                // If fewer than half of the pixels match the color key, keep the key mask as it is.
                if (counter[0] < width * height / 2) {
                    this.invert = true;
                    return;
                }
                // Create the opacity mask table
                final ParallelArrayMap opacityMask = this.mask;

                // Create opacity mask from color key mask
                int x, y;
                ParallelArrayMap subTable, subMask;
                Integer component;
                // Rows go from height - 1 down to 0, and each row's key map is replaced by its
                // opacity map or removed.
                for (y = height; --y >= 0;) {
                    subTable = (ParallelArrayMap) opacityMask.get(Integer.valueOf(y));
                    subMask  = new ParallelArrayMap(width);
                    if (subTable == null) {
                        // No color key mask for this row, the whole row is opaque
                        for (x = width; --x >= 0;) {
                            subMask.put(x, 255);
                        }
                    } else {
                        // Partial color key mask
                        for (x = width; --x >= 0;) {
                            if ((component = (Integer) subTable.get(Integer.valueOf(x))) == null) {
                                // Pixel not matching color key mask, opaque
                                subMask.put(x, 255);
                            } else {
                                // Inverted color key mask
                                if (component < 255) {
                                    // A stored value of 55 becomes opacity 200, while values of
                                    // 255 or more add no entry for that column.
                                    subMask.put(x, 255 - component);
                                }
                            }
                        }
                    }
                    // A row that ends with no entries is dropped from the table rather than stored
                    // empty.
                    if (subMask.isEmpty()) {
                        opacityMask.remove(Integer.valueOf(y));
                    } else {
                        opacityMask.put(y, subMask);
                        subMask.trimToSize();
                    }
                }
                opacityMask.trimToSize();
                this.invert = false;
                return;
            }
            this.mask = null;
            if (previewMode) {
                throw new UnsupportedOperationException(dispatcher.resources.getString(10001109, null));
            }
        }
        // This runs when the check above is false, or when no key is found outside preview mode.
        this.extraOptions = new Dimension2(width, height);
    }
}
