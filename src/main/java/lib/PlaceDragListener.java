/*
 * Links the drag rectangle shown over the preview to the region text fields in the grid. Event 2
 * copies the field values into the rectangle. Event 3 turns a drag into new field values and asks
 * PlaceEffect to lay out the controls again.
 */
package lib;

final class PlaceDragListener implements EventListener {

    private PlaceEffect owner;

    PlaceDragListener(final PlaceEffect outer) {
        this.owner = outer;
    }

    @Override
    public final void onEvent(final int event, final Object recipient, final Object extras) {
        final Button source = (Button) recipient;
        final GridLayout gridLayout = (GridLayout) extras;

        // The recipient is the DndRectView, and its tag holds the Rect created in
        // PlaceEffect.handleAction.
        final DndRectView state = (DndRectView) source;
        final Rect outer = (Rect) state.tag;
        switch (event) {
        case 2:
            // Apply control values to the rectangle
            final TextField offsetX, offsetY, sourceWidth, sourceHeight;
            // Grid cells (1,3) and (1,4) hold the offsets; cells (1,0) and (1,1) hold width and
            // height.
            offsetX = (TextField) gridLayout.getItem(1, 3);
            offsetY = (TextField) gridLayout.getItem(1, 4);
            sourceWidth  = (TextField) gridLayout.getItem(1, 0);
            sourceHeight = (TextField) gridLayout.getItem(1, 1);
            outer.setBounds((Number) offsetX.getValue(0),
                    (Number) offsetY.getValue(0),
                    (Number) sourceWidth.getValue(0),
                    (Number) sourceHeight.getValue(0));
            return;
        // On a drag, the preview view is reached through the dispatcher stored in the tag of the
        // first button in cell (0,5).
        case 3:
            // Get preview dimensions
            final OverlayLayer ol = ((ActionDispatcher) ((Button) ((Container) gridLayout.
                    getItem(0, 5)).getChild(0)).tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView();
            final TextField width, height;
            offsetX = (TextField) gridLayout.getItem(1, 3);
            offsetY = (TextField) gridLayout.getItem(1, 4);
            width  = (TextField) gridLayout.getItem(1, 0);
            height = (TextField) gridLayout.getItem(1, 1);
            // Calculate change
            final int dx = state.dragPoint.x - state.pressPoint.x;
            final int dy = state.dragPoint.y - state.pressPoint.y;
            final Dimension2 d;
            // The backend count selects what the drag changes: 5 changes the size, 13 the offset,
            // 11 the width and 9 the height. Other values return without a relayout.
            switch (ViewHelper.getRootWindow(state).backend.getCount()) {
            case 5:
                // Change size
                d = new Dimension2(outer.getValue(), outer.getStep());
                // Every result is clamped at 0, so a drag cannot push a size or offset below zero.
                d.scaleToFit((int) MathUtils.max(0F, d.width + dx / ol.scale),
                        (int) MathUtils.max(0F, d.height + dy / ol.scale));
                // In each branch, only the last field write passes true to withFamily.
                width.withFamily(Integer.toString(d.width), false);
                height.withFamily(Integer.toString(d.height), true);
                break;
            case 13:
                // Change offset
                offsetX.withFamily(Integer.toString((int) MathUtils.max(0F, outer.x + dx / ol.scale)), false);
                offsetY.withFamily(Integer.toString((int) MathUtils.max(0F, outer.y + dy / ol.scale)), true);
                break;
            case 11:
                // Change width
                width.withFamily(Integer.toString((int) MathUtils.max(0F, outer.width + dx / ol.scale)), true);
                break;
            case 9:
                // Change height
                height.withFamily(Integer.toString((int) MathUtils.max(0F, outer.height + dy / ol.scale)), true);
                break;
            default:
                return;
            }
            // Repositions the rectangle from the updated fields.
            this.owner.layoutControls(gridLayout);
            break;
        default:
            break;
        }
    }
}
