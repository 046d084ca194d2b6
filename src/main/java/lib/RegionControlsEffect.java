/*
 * Builds the editing controls for a rectangular region: the width, height and offset fields from
 * RegionEffect, an aspect lock checkbox, two ratio presets and six alignment buttons. ratio keeps
 * the source size read from the layer in addProperties. onEvent answers each button and field by
 * rewriting grid fields and then calling layoutControls, which subclasses override to refresh
 * their own views.
 */
package lib;

import java.lang.reflect.Field;

public abstract class RegionControlsEffect extends RegionEffect {

    /*
     * Private.
     */

    private final Dimension2 ratio;

    /*
     * Constructors.
     */

    RegionControlsEffect() {
        this.ratio = new Dimension2();
    }
    RegionControlsEffect(final int s, final int t) {
        super(s, t);
        this.ratio = new Dimension2();
    }

    /*
     * Protected methods.
     */

    protected void layoutControls(final GridLayout gridLayout) {
        // Fire the offset X field so the controls get refreshed
        ((TextField) gridLayout.getItem(1, 3)).fire(0, -1, -1);
    }

    /*
     * Public methods.
     */

    @Override
    public final Button createWidget(final StringTable resources, final ParamId mapping,
            final Field field, final Object value, final Layer owner, final ActionDispatcher dispatcher) throws IllegalAccessException {
        // A width of 0 means unset, so the field starts at the source width. Registering the
        // listener lets onEvent keep the aspect when the value changes.
        if (mapping.label() == 10000154) {
            // Width
            final TextField button;
            button = (TextField) super.createWidget(resources, mapping, field, value, owner, dispatcher);
            if (this.width == 0) {
                // Not set yet, apply initial value
                button.setTextAndRefresh(Integer.toString(this.ratio.width), true, true);
            }
            button.setListener(this, Integer.valueOf(mapping.label()));
            return button;
        }
        // Same as width, using the source height.
        if (mapping.label() == 10000155) {
            // Height
            final TextField button;
            button = (TextField) super.createWidget(resources, mapping, field, value, owner, dispatcher);
            if (this.height == 0) {
                // Not set yet, apply initial value
                button.setTextAndRefresh(Integer.toString(this.ratio.height), true, true);
            }
            button.setListener(this, Integer.valueOf(mapping.label()));
            return button;
        }
        return super.createWidget(resources, mapping, field, value, owner, dispatcher);
    }

    @Override
    public final void addProperties(final StringTable resources, final FocusContainer constraintLayout,
            final GridLayout gridLayout, final Layer layer, final ActionDispatcher dispatcher) {
        // ratio must be filled before super.addProperties, because createWidget reads it when
        // width or height is 0. Type 105 reads the image size and 118 the clip's source size; any
        // other type throws.
        switch (layer.getTypeCode()) {
        case 105:
            ((FileLayer) layer).loadImage(this.ratio);
            break;
        case 118:
            final ScaledClip sourceClip = ((ScaledClip) layer);
            this.ratio.set(sourceClip.sourceWidth, sourceClip.sourceHeight);
            break;
        default:
            throw new UnsupportedOperationException(String.valueOf(layer.getType()));
        }

        super.addProperties(resources, constraintLayout, gridLayout, layer, dispatcher);

        // Cell (1,2) holds the aspect lock checkbox, checked by default; onEvent reads it there.
        constraintLayout.add(gridLayout.addRow(2).setItem(1, 2,
                new CheckBox().setChecked(true).setTextAndRefresh(
                        resources.getString(10000158, null),
                        true, true)), -1);

        // All buttons in one group
        final Container dndFlipPane;
        // Preset buttons
        constraintLayout.add(gridLayout.setItem(0, 2,
                dndFlipPane = new FocusContainer()), -1);
        dndFlipPane.layout = new FlexLayout((byte) 1);
        // Cell (0,2) holds the two ratio preset buttons, 1208 and 1209.
        FontLoader.addButton(this, resources, "picture.png",
                dndFlipPane, 1208).setToolTip(
                new StringBuilder(String.valueOf(resources.getString(10000156, null))).
                append(" 16:9\n").append(resources.getString(10000157, null)).
                toString());
        FontLoader.addButton(this, resources, "file-image.png",
                dndFlipPane, 1209).setToolTip(
                        new StringBuilder(String.valueOf(resources.getString(10000156, null))).
                        append(" 9:16\n").append(resources.getString(10000157, null)).
                        toString());

        // All buttons in one group
        final Container dndFlipPane2;
        // Preset buttons
        constraintLayout.add(gridLayout.addRow(5).setItem(0, 5,
                dndFlipPane2 = new FocusContainer()), -1);
        // Cell (0,5) holds the left, center and right alignment buttons. Each button's tag is the
        // dispatcher, which onEvent uses to reach the preview view; PlaceEffect reads the first
        // child of this pane.
        dndFlipPane2.layout = new FlexLayout((byte) 1);
        ((Button) FontLoader.addButton(this, resources, "play-flip.png",
                dndFlipPane2, ' ', new int[]{1222, 1226}).setListener(this, Integer.valueOf(1226))).tag = dispatcher;
        ((Button) FontLoader.addButton(this, resources, "minus.png",
                dndFlipPane2, ' ', new int[]{10000152, 1228}).setListener(this, Integer.valueOf(1210))).tag = dispatcher;
        ((Button) FontLoader.addButton(this, resources, "play.png",
                dndFlipPane2, ' ', new int[]{1222, 1227}).setListener(this, Integer.valueOf(1227))).tag = dispatcher;

        // Preset buttons
        final Container dndFlipPane3;
        constraintLayout.add(gridLayout.setItem(1, 5,
                dndFlipPane3 = new FocusContainer()), -1);
        // Cell (1,5) holds the top, center and bottom alignment buttons, wired the same way.
        dndFlipPane3.layout = new FlexLayout((byte) 1);
        ((Button) FontLoader.addButton(this, resources, "play-up.png",
                dndFlipPane3, ' ', new int[]{1222, 1229}).setListener(this, Integer.valueOf(1229))).tag = dispatcher;
        ((Button) FontLoader.addButton(this, resources, "minus.png",
                dndFlipPane3, ' ', new int[]{10000153, 1228}).setListener(this, Integer.valueOf(1211))).tag = dispatcher;
        ((Button) FontLoader.addButton(this, resources, "play-down.png",
                dndFlipPane3, ' ', new int[]{1222, 1230}).setListener(this, Integer.valueOf(1230))).tag = dispatcher;
    }

    @Override
    public final void onEvent(final int event, final Object param, final Object extras) {
        // Buttons sit inside a pane, so their grid is ancestor 2; the width and height fields sit
        // directly in the grid and use ancestor 1.
        final Button source = (Button) param;
        final Integer mapping = (Integer) extras;
        // extras is the Integer given to setListener, so it names the control; an unknown value
        // throws.
        switch (mapping) {
        case 1226:
            // Align left
            final GridLayout gridLayout;
            ((TextField) (gridLayout = (GridLayout)
                    ViewHelper.getAncestor(source, 2).layout).getItem(1, 3)).withName(Integer.toString(0));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1227:
            // Align right
            final TextField width;
            // Right align sets the offset to the preview width minus the region width, clamped at
            // 0: 1920 and 1280 give 640.
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            width = (TextField) gridLayout.getItem(1, 0);
            // Subtract from preview display width
            final int freeWidth = ((ActionDispatcher) source.tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().width - (Integer) width.getValue(0);
            ((TextField) gridLayout.getItem(1, 3)).withName(Integer.toString(MathUtils.max(0, freeWidth)));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1210:
            // Center horizontally
            final TextField sourceWidth;
            // Horizontal centering: 1920 and 1280 give (1920 - 1280) / 2 = 320. A region wider
            // than the preview clamps to 0.
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            sourceWidth = (TextField) gridLayout.getItem(1, 0);
            // Subtract from preview display width
            final int displayWidth = ((ActionDispatcher) source.tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().width;
            ((TextField) gridLayout.getItem(1, 3)).withName(Integer.toString(MathUtils.max(0, (displayWidth - (Integer) sourceWidth.getValue(0)) / 2)));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1208:
            // Set 16:9
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            sourceWidth = (TextField) gridLayout.getItem(1, 0);
            ((TextField) gridLayout.getItem(1, 1)).withName(Integer.toString(((Integer) sourceWidth.getValue(0)) * 9 / 16));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1209:
            // Set 9:16
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            sourceWidth = (TextField) gridLayout.getItem(1, 0);
            ((TextField) gridLayout.getItem(1, 1)).withName(Integer.toString((((Integer) sourceWidth.getValue(0)) << 4) / 9));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1211:
            // Center vertically
            final TextField sourceHeight;
            // Vertical centering uses the preview height: 1080 and 720 give 180.
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            sourceHeight = (TextField) gridLayout.getItem(1, 1);
            // Subtract from preview display height
            final int displayHeight = ((ActionDispatcher) source.tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().height;
            ((TextField) gridLayout.getItem(1, 4)).withName(Integer.toString(MathUtils.max(0, (displayHeight - (Integer) sourceHeight.getValue(0)) / 2)));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1229:
            // Align top
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            ((TextField) gridLayout.getItem(1, 4)).withName(Integer.toString(0));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 1230:
            // Align bottom
            gridLayout = (GridLayout) ViewHelper.getAncestor(source, 2).layout;
            sourceHeight = (TextField) gridLayout.getItem(1, 1);
            // Subtract from preview display height
            final int otherHeight = ((ActionDispatcher) source.tag).session.getWorkspace().getPanelOne().scrollBar.getLayout().getStatsView().height - (Integer) sourceHeight.getValue(0);
            ((TextField) gridLayout.getItem(1, 4)).withName(Integer.toString(MathUtils.max(0, otherHeight)));
            // Refresh the controls
            this.layoutControls(gridLayout);
            break;
        case 10000154:
            // Width
            if (((CheckBox) (gridLayout = (GridLayout) ViewHelper.getAncestor(source, 1).layout).getItem(1, 2)).checked) {
                final double factor = ((Integer) ((TextField) source).getValue(0)) / (double) this.ratio.width;
                // Adjust height to width
                ((TextField) gridLayout.getItem(1, 1)).withName(
                        Integer.toString((int) Math.round(this.ratio.height * factor)));
                // Refresh the controls
                this.layoutControls(gridLayout);
            }
            break;
        case 10000155:
            // Height
            if (((CheckBox) (gridLayout = (GridLayout) ViewHelper.getAncestor(source, 1).layout).getItem(1, 2)).checked) {
                final double factor = ((Integer) ((TextField) source).getValue(0)) / (double) this.ratio.height;
                // Adjust width to height
                ((TextField) gridLayout.getItem(1, 0)).withName(
                        Integer.toString((int) Math.round(this.ratio.width * factor)));
                // Refresh the controls
                this.layoutControls(gridLayout);
            }
            break;
        default:
            throw new IllegalArgumentException(String.
                    valueOf(mapping));
        }
    }
}
