/*
 * Resolves unset sizes from the layer before the property controls are built. It then either
 * renders a preview image through FilterRenderer or hands its four settings to the caller through
 * an int array.
 */
package lib;

public class CenteredFilterEffect extends CenteredEffect {

    public CenteredFilterEffect() {}
    public CenteredFilterEffect(final int kind, final int s, final int t) {
        super(kind, s, t);
    }

    @Override
    public final void addProperties(final StringTable resources, final FocusContainer constraintLayout,
            final GridLayout gridLayout, final Layer layer, final ActionDispatcher dispatcher) {
        // A negative width means unset and becomes half the source width, so a 1920-wide clip
        // gives 960. Any layer that is not a ScaledClip is read as a FileLayer image.
        if (this.width < 0) {
            if (layer instanceof ScaledClip) {
                this.width = ((ScaledClip) layer).sourceWidth / 2;
            } else {
                this.width = ((FileLayer) layer).loadImage(
                        new Dimension2()).width / 2;
            }
        }
        if (this.height < 0) {
            if (layer instanceof ScaledClip) {
                this.height = ((ScaledClip) layer).sourceHeight / 2;
            } else {
                this.height = ((FileLayer) layer).loadImage(
                        new Dimension2()).height / 2;
            }
        }
        // Runs only after both sizes are resolved, so the base class sees the final values rather
        // than -1.
        super.addProperties(resources, constraintLayout, gridLayout, layer, dispatcher);
    }

    @Override
    public final PictureLoader render(final long pts, PictureLoader current, int frameNumber, int options, int[] extraOptions) {
        // A null array selects preview rendering. Otherwise the settings go into slots 10 to 13
        // and current is returned unchanged.
        if (extraOptions == null) {
            // Render the effect into a new image of the preview size
            final PictureLoader gl = getHost().session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().getCache();
            final int w, h;
            final PictureLoader src = PictureLoader.create(w = gl.getRemaining(),
                    h = gl.getFlags(), 256, true);
            final Canvas canvas = src.getCanvas();
            // drawRegion covers the full w by h area before the filter output is drawn over it.
            canvas.drawRegion(0, 0, 0, w, h);
            FilterRenderer.apply(canvas, current, 0, 0, w, h, 0, 0, w, h,
                    this.kind, this.width, this.height, this.sampling);
            canvas.flush2();
            return src;
        }
        // Pass the settings in the parameter array
        extraOptions[10] = this.kind;
        extraOptions[11] = this.width;
        extraOptions[12] = this.height;
        extraOptions[13] = this.sampling;
        return current;
    }
}
