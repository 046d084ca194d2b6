/*
 * Lets the user position the region by dragging a rectangle laid over the preview. handleAction
 * adds or removes that overlay, and layoutControls maps the region fields onto it.
 * PlaceDragListener feeds drags back into the fields. render draws the current picture into the
 * region, for preview only.
 */
package lib;

public class PlaceEffect extends RegionControlsEffect {

    /*
     * Private.
     */

    private final EventListener listener;
    /**
     * The overlay shown over the preview. Its pressed flag records whether it is currently added,
     * and its tag holds the Rect that PlaceDragListener edits.
     */
    private final DndRectView state;

    /*
     * Constructors.
     */

    public PlaceEffect() {
        this.listener = new PlaceDragListener(this);
        this.state = new DndRectView((byte) 0);
    }
    public PlaceEffect(final int s, final int t) {
        super(s, t);
        this.listener = new PlaceDragListener(this);
        this.state = new DndRectView((byte) 0);
    }

    /*
     * Protected methods.
     */

    @Override
    protected final void layoutControls(final GridLayout gridLayout) {
        // The base call fires the offset field first; the rectangle is then placed from the
        // current field values.
        super.layoutControls(gridLayout);

        // Position the drag rectangle on top of the preview
        final Button c = (Button) ((Container) gridLayout.getItem(0, 5)).getChild(0);
        final OverlayLayer ol = ((ActionDispatcher) c.tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView();
        final TextField offsetX, offsetY, sourceWidth, sourceHeight;
        offsetX = (TextField) gridLayout.getItem(1, 3);
        offsetY = (TextField) gridLayout.getItem(1, 4);
        sourceWidth  = (TextField) gridLayout.getItem(1, 0);
        sourceHeight = (TextField) gridLayout.getItem(1, 1);
        // Fits the source size into the view bounds. x and y convert region units to view pixels,
        // and tx and ty center the fitted image. Example: a 1920x1080 source fitted as 960x540
        // into 960x720 bounds gives x = y = 0.5 and ty = 90, so offsetY 100 lands at 140.
        final Dimension2 d = new Dimension2(ol.width, ol.height)
                .scaleToFit(ol.bounds.width, ol.bounds.height);
        // Calculate scale values
        final float x = 1F * d.width / ol.width;
        final float y = 1F * d.height / ol.height;
        // Offsets, top left
        final float tx = (ol.bounds.width - d.width) / 2F;
        final float ty = (ol.bounds.height - d.height) / 2F;
        // Rebinding the listener on each layout keeps drag events tied to the current grid.
        this.state.setListener(this.listener, gridLayout);
        this.state.rect.setBounds(tx + (Integer) offsetX.getValue(0) * x,
                ty + (Integer) offsetY.getValue(0) * y,
                (Integer) sourceWidth.getValue(0) * x,
                (Integer) sourceHeight.getValue(0) * y);
    }

    /*
     * Public methods.
     */

    @Override
    public final void handleAction(final int command, final PopupMenu popup, final ActionDispatcher dispatcher) {
        switch (command) {
        // These commands take the overlay down; the pressed check prevents a second removal.
        case -54:
        case -52:
        case -51:
            final PlayerPane session = dispatcher.session;
            if (this.state.pressed) {
                ViewHelper.getTopContainer(session).remove(this.state);
                this.state.pressed = false;
            }
            break;
        case -50:
            // Reuses -49 to show the overlay and then places it, so super.handleAction receives
            // -49 from the inner call and -50 from this one.
            this.handleAction(-49, popup, dispatcher);
            this.layoutControls((GridLayout) popup.layout);
            break;
        case -49:
            // A fresh Rect is made on each activation. The overlay is added only once, sized to
            // the view's offsets and bounds.
            this.state.tag = new Rect();
            final OverlayLayer view = dispatcher.session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView();
            if (!this.state.pressed) {
                ViewHelper.getTopContainer(view).add(this.state, -1);
                ViewHelper.place(this.state, null, view.getLeftOffset(null), view.getTopOffset(null),
                        view.bounds.width, view.bounds.height, false);
                this.state.pressed = true;
            }
            break;
        default:
            break;
        }
        super.handleAction(command, popup, dispatcher);
    }

    @Override
    public final PictureLoader render(final long pts, PictureLoader current, final int frameNumber, final int options, final int[] extraOptions) {
        // Only preview rendering is handled; a parameter array is refused.
        if (extraOptions != null) throw new UnsupportedOperationException();
        final PictureLoader gl = getHost().session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().getCache();
        final PictureLoader src = PictureLoader.create(gl.getRemaining(),
                gl.getFlags(), 256, true);
        final Canvas canvas = src.getCanvas();
        // Draws the whole current picture, with the region corners offsetX, offsetY and offsetX +
        // width, offsetY + height, into a new image sized from the preview cache.
        canvas.drawPictureRegion(current, 0, 0, current.getRemaining(), current.getFlags(),
                this.offsetX, this.offsetY, this.offsetX + this.width, this.offsetY + this.height);
        canvas.flush2();
        return src;
    }
}
