package lib;

import java.io.File;

/**
 * Builds one numeric widget row per configured option and writes the results back into the int
 * values array.
 */
public class RangeFilterBase extends NativeFilterBase {

    public RangeFilterBase(File libraryPath,
            int mediaType, JsonObject config,
            File libraryFile) {
        super(libraryPath, mediaType, config, libraryFile);
    }

    public RangeFilterBase() {}

    RangeFilterBase(File libraryPath, JsonObject config,
            int mediaType, int[] args, ImageLibrary library, File libraryFile) {
        super(libraryPath, config, mediaType, args, library, libraryFile);
    }

    @Override
    public final void addProperties(
            StringTable table, FocusContainer window,
            GridLayout layout, Layer sl, ActionDispatcher art) {
        super.addProperties(table, window, layout, sl, art);
        Button item;
        JsonObject obj;
        JsonArray options = (JsonArray) this.config
            .getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            obj = (JsonObject) options.getAs(i, JsonObject.class, null);
            int min = (int) obj.getOrDefault("min", 0);
            int max = (int) obj.getOrDefault("max", Integer.MAX_VALUE);
            // Computed as long because max - min can overflow int. For example, min -1 with the
            // default max Integer.MAX_VALUE.
            long span = ((long) max - min);

            // Ranges of up to 10 get a stepped slider and up to 100 a plain slider. Wider ranges,
            // including a missing max, get an integer text field.
            if (span <= 10L) {
                SteppedSliderNumber input = new SteppedSliderNumber();
                int increment = 1;
                (input).setMin(min).setMax(max).step = increment;
                input.setValueNow(this.values[i]);
                item = input;
            } else if (span <= 100L) {
                SliderNumber input = new SliderNumber();
                int increment = 1;
                (input).setMin(min).setMax(max).step = increment;
                input.setValueNow(this.values[i]);
                item = input;
            } else {
                TextField input = new TextField(
                    (byte)1, (byte)0);
                input.withName(String.valueOf(this.values[i]));
                item = input;
            }
            item.setToolTip(
                (String) obj.getOrDefault("description", null));
            TextLabel label0;
            // The label row must be added first so that getRowCount() - 1 is the row the widget
            // goes into.
            layout.addItem(0, (label0 = (new TextLabel())
                .setTextAndRefresh((String) obj
                .getOrDefault("name", "value"), true, true)));
            window.add(label0, -1);
            window.add(layout.setItem(1,
                layout.getRowCount() - 1, item), -1);
        }
    }

    @Override
    public final void applyValues(
            Container window, Layer sl,
            ActionDispatcher art,
            boolean timeline) {
        Button item;
        GridLayout layout = (GridLayout) window.layout;

        JsonArray options = (JsonArray) this.config
            .getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            // Option i is read from row i of column 1, matching the order addProperties added
            // them.
            item = (Button) layout.getItem(1, i);

            if (item instanceof SliderNumber) {
                this.values[i] = (int) ((SliderNumber)item).current;
            } else if (item instanceof TextField) {
                TextField field = (TextField)item;
                // The text is parsed as long, then narrowed to int, so out-of-range input wraps.
                // For example, 4294967297 becomes 1.
                this.values[i] = (int) Long.parseLong(
                    field.describe());
            } else {
                // Only sliders and text fields are expected here. Any other widget type fails.
                throw new UnsupportedOperationException(
                    item.getClass().getName());
            }
        }
        // Runs after values is updated, so the base class sees the new values.
        super.applyValues(window, sl, art, timeline);
    }
}
