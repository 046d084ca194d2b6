package lib;

import java.io.File;

import javax.script.Invocable;

/**
 * Builds one grid row per script option and writes the edited values back into args.
 */
public class RangeArrayFilter extends ScriptEffectBase {

    public RangeArrayFilter(File scriptPath, int mediaType,
            JsonObject config, Invocable engine) {
        super(scriptPath, mediaType, config, engine);
    }

    public RangeArrayFilter() {}

    RangeArrayFilter(File scriptPath, JsonObject config, Invocable engine,
            int mediaType, Object[] args) {
        super(scriptPath, config, engine, mediaType, args);
    }

    @Override
    public final void addProperties(
            StringTable table, FocusContainer window,
            GridLayout layout, Layer sl, ActionDispatcher art) {
        super.addProperties(table, window, layout, sl, art);
        JsonObject obj;
        Button item;
        JsonArray options = (JsonArray) this.engineParams
            .getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            obj = (JsonObject) options.getAs(i,
                JsonObject.class, null);
            // A "min" option picks a numeric widget. A Double min gets a decimal text field (input
            // type 3). An integer min picks a widget by range width.
            if (obj.has("min")) {
                if (obj.get("min") instanceof Double) {
                    TextField input;
                    (input = new TextField(
                        (byte)3, (byte)0))
                        .withName(String.valueOf(this.args[i]));
                    item = input;
                } else {
                    int min = (int) obj.getOrDefault("min", 0);
                    int max = (int) obj.getOrDefault("max",
                        Integer.MAX_VALUE);
                    // Computed as long because max - min can overflow int. For example, min -1
                    // with the default max Integer.MAX_VALUE.
                    long span = (long) max - min;
                    // Ranges of up to 10 get a stepped slider and up to 100 a plain slider. Wider
                    // ranges, including a missing max, get an integer text field (input type 1).
                    if (span <= 10L) {
                        SteppedSliderNumber input;
                        int increment = 1;
                        (input = new SteppedSliderNumber()).setMin(min).setMax(max).step = increment;
                        // A missing argument starts the slider at 0.
                        input.setValueNow(((Number)
                            Bytes.valueOrDefault(this.args[i], Long.valueOf(0L))).longValue());
                        item = input;
                    } else if (span <= 100L) {
                        SliderNumber input;
                        int increment = 1;
                        (input = new SliderNumber()).setMin(min).setMax(max).step = increment;
                        input.setValueNow(((Number)
                            Bytes.valueOrDefault(this.args[i], Long.valueOf(0L))).longValue());
                        item = input;
                    } else {
                        TextField input;
                        (input = new TextField(
                            (byte)1, (byte)0))
                            .withName(String.valueOf(this.args[i]));
                        item = input;
                    }
                }
            } else if (obj.has("list")) {
                ValueAttribute input2 = new ValueAttribute();
                JsonArray list = (JsonArray) obj
                    .getTyped("list", JsonArray.class);
                for (Object o : list.elements())
                    input2.addAttributeValue(String.valueOf(o), null, true, o);
                input2.setSelectedName(
                    String.valueOf(this.args[i]));
                item = input2;
            } else {
                TextField input;
                (input = new TextField())
                    .withName(String.valueOf(this.args[i]));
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
            window.add(layout.setItem(1, layout.getRowCount() - 1, item), -1);
        }
    }

    @Override
    public final void applyValues(
            Container window, Layer sl,
            ActionDispatcher art,
            boolean timeline) {
        Button item;
        GridLayout layout = (GridLayout) window.layout;

        JsonArray options = (JsonArray) this.engineParams.getTyped("options", JsonArray.class);
        for (int i = 0, l = options.size(); i < l; i++) {
            // Option i is read from row i of column 1, matching the order addProperties added
            // them.
            if ((item = (Button) layout.getItem(1, i)) instanceof ValueAttribute) {
                this.args[i] = ((ValueAttribute)item).getCurrentValue();
            } else if (item instanceof SliderNumber) {
                this.args[i] = ((SliderNumber)item).current;
            } else if (item instanceof TextField) {
                TextField field = (TextField)item;
                // Input type 1 is stored as Long and type 3 as Double. Bad text throws
                // NumberFormatException, and any other field type keeps its raw text.
                if (field.inputType == 1) {
                    this.args[i] = Long.parseLong(
                        field.describe());
                    continue;
                }
                if (field.inputType == 3) {
                    this.args[i] = Double.parseDouble(
                        field.describe());
                    continue;
                }
                this.args[i] = ((FontBuilder)item).describe();
            } else {
                this.args[i] = ((FontBuilder)item).describe();
            }
        }
        // Runs after args is updated, so the base class sees the new values.
        super.applyValues(window, sl, art, timeline);
    }
}
