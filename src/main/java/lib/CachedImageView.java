/*
 * A viewer that can overlay a lazily created PictureLoader picture for a limited time, at a
 * position and size taken from bounds3. setSize and bound changes keep scale at the view's bounds
 * height divided by the picture height. setOffset and setDuration set where the overlay goes and
 * until when it shows. release flushes the picture so that the next getCache call makes a new one,
 * and paintContent draws the overlay only once both getCache and setDuration have been called.
 */
package lib;

public class CachedImageView extends ImageViewer {
    private PictureLoader cache;

    public int width;
    public int height;

    public float scale = 1.0f;

    public final Rect bounds3 = new Rect();

    private int offsetX = 0;
    private int offsetY = 0;

    private float spreadX = 100;
    private float spreadY = 100;

    /**
     * Stays zero until setDuration runs, so paintContent skips the overlay before that.
     */
    private long expiresAt = 0;

    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        updateScale();
    }

    public void updateScale() {
        // The cast applies to bounds.height, so this is float division: a zero height gives an
        // infinite or NaN scale rather than an exception.
        this.scale = (float) bounds.height / this.height;
    }

    @Override
    public void onBoundsChanged(int i, int i1, int i2, int i3) {
        super.onBoundsChanged(i, i1, i2, i3);
        updateScale();
    }

    public void release() {
        if (cache == null) {
            return;
        }

        cache.flush();
        cache = null;
    }

    public final PictureLoader getCache() {
        if (cache == null) {
            cache = PictureLoader.create(this.width, this.height, 256, true);
        }

        return cache;
    }

    public final void setOffset(int x, int y, float xv, float yv) {
        this.offsetX = x;
        this.offsetY = y;

        this.spreadX = xv;
        this.spreadY = yv;
    }

    public final void setDuration(long millis) {
        this.expiresAt = System.currentTimeMillis() + millis;
    }

    @Override
    public void paintContent(Canvas c) {
        super.paintContent(c);

        if (this.cache == null) {
            return;
        }

        if (this.expiresAt < System.currentTimeMillis()) {
            return;
        }
        
        // bounds3 is in picture units and scale turns it into view pixels: scale 2, bounds3.x 10
        // and offsetX 5 put the left edge at 25. The source is always the top-left bounds3.width
        // by bounds3.height of the picture, stretched to this destination.
        int x = (int) (bounds3.x * this.scale) + offsetX;
        int y = (int) (bounds3.y * this.scale) + offsetY;

        int right = x + Math.round(Concurrency.scaleFloatByPercent(bounds3.width, this.spreadX) * this.scale);
        int bottom = y + Math.round(Concurrency.scaleFloatByPercent(bounds3.height, this.spreadY) * this.scale);

        c.drawPictureRegion(this.cache, 0, 0, bounds3.width, bounds3.height, x, y, right, bottom);
    }
}
