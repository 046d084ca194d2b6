package lib;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Scales each channel's float samples by a per-channel ratio built from two values per channel
 * that the user edits in a two-rows-per-channel grid.
 */
public class AudioGainFilter extends AudioGainBase {

    @Override
    public final void appendField(Field field, CharBuffer text,
            Object pp, StringTable table, ParamId pid) {
        // The field must hold an array, since Array.getLength rejects anything else.
        try {
            Object fobj = field.get(pp);
            ArrayUtils2.joinTo(fobj, Array.getLength(fobj), text);
        } catch (Throwable $e) {
            // Checked exceptions pass through unwrapped so the overridden signature needs no
            // throws clause.
            throw rethrow($e);
        }
    }

    @Override
    public final void addProperties(
            StringTable table, FocusContainer window,
            GridLayout layout, Layer sl, ActionDispatcher art) {
        short[] levels;
        // Rows come from the sample levels of the first view. With no samples there is nothing to
        // build, so this fails with a localized message.
        if ((levels = art.session.getWorkspace()
                .getPanelOne().getTrackView().getLayout().getFirstView().samples) == null)
            throw new UnsupportedOperationException(
                table.getString(1000006, null));
        for (int i = 0, l = levels.length; i < l; i++) {
            // two grid rows per channel
            int pos = i << 1;
            TextLabel label0;
            PanelItem box;
            (label0 = new TextLabel())
                .setTextAndRefresh(new StringBuilder(
                String.valueOf(table.getString(10000169, null))).append(' ').append(i).toString(), true, true);
            // Row 2i holds the channel's current level as a percentage of 32767. For example, a
            // level of 16384 shows as about 50.
            window.add(layout.setItem(0, pos,
                label0), -1);
            (box = new PanelItem())
                .setTextAndRefresh(Integer.toString(
                Concurrency.percentageInt(
                levels[i], 32767)),
                true, true)
                .setToolTip(table.getString(10001203, null));
            window.add(layout.setItem(1, pos,
                box), -1);
            pos++;
            TextLabel label2;
            (label2 = new TextLabel()).setTextAndRefresh(
                table.getString(1222, null), true, true);
            window.add(layout.setItem(0, pos,
                label2), -1);
            TextField input = new TextField(
                (byte)1, (byte)0);
            // Before any values have been applied, every channel's input starts at 90.
            if (this.numerators == null)
                input.setTextAndRefresh(Integer.toString(90),
                    true, true);
            else
                input.setTextAndRefresh(Integer.toString(this.numerators[i]),
                    true, true);
            input.setToolTip(table.getString(10001205, null));
            window.add(layout.setItem(1, pos,
                input), -1);
        }
    }

    @Override
    public final void applyValues(
            Container window, Layer sl, ActionDispatcher art,
            boolean timeline) {
        // The arrays are sized from the current sample count, not from the grid, so the grid must
        // still have two rows per channel.
        this.denominators = new byte[art.session
            .getWorkspace().getPanelOne().getTrackView()
            .getLayout().getFirstView().samples.length];
        this.numerators = new byte[this.denominators.length];
        this.ratios = new float[this.denominators.length];
        FontBuilder input;
        GridLayout layout = (GridLayout) window.layout;

        for (int i = 0, l = this.numerators.length; i < l; i++) {
            input = (FontBuilder) layout.getItem(
                1, i << 1);
            // Row 2i is the denominator and row 2i+1 the numerator. Both are parsed as bytes, so
            // text outside -128..127 throws NumberFormatException.
            this.denominators[i] = Byte.parseByte(
                input.describe().trim());
            input = (FontBuilder) layout.getItem(
                1, (i << 1) + 1);
            this.numerators[i] = Byte.parseByte(
                input.describe().trim());
            // A zero denominator gives a ratio of 1 (unchanged) instead of dividing by zero. For
            // example, 90 and 45 give 0.5.
            this.ratios[i] = this.denominators[i] == 0 ? 1f
                : ((float)this.numerators[i] / this.denominators[i]);
        }
    }

    @Override
    public final void setBuffers(Buffer[] buffers) {
        FloatBuffer buffer;
        // Buffer i is scaled by ratios[i], so buffers must be FloatBuffers and there may be no
        // more of them than ratios.
        for (int pos, end, i = buffers.length; --i >= 0; ) {
            buffer = (FloatBuffer)buffers[i];
            for (pos = buffer.position(),
                    end = pos + buffer.remaining(); pos < end; pos++) {
                // Absolute get/put scale position..limit in place without moving the buffer's
                // position.
                buffer.put(pos,
                    buffer.get(pos) * this.ratios[i]);
            }
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable $e) throws T {
        // Never returns. The return type only lets callers write "throw rethrow(e)".
        throw (T)$e;
    }
}
