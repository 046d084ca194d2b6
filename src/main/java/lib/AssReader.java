/*
 * Turns plain text cues into events for the SSA renderer. A fixed header stands in for the section
 * parse. Each cue is a timing line holding '>' followed by text lines, which are joined with "\N".
 * After loading, every event shares the first event's style.
 */
package lib;

import java.io.EOFException;
import java.io.Reader;

public final class AssReader extends SsaSubtitleRenderer {
    public AssReader(final Reader r) throws EOFException {
        super(r);
    }

    @Override
    protected final void parseSections(final CharArrayReader r) throws EOFException {
        // The given reader is never read here; the parent parses only this built header, which
        // sets one Default style and the event field order.
        final String l = "\n";
        final CharSequence header =
                new StringBuilder()
                        .append('\uFEFF').append("[Script Info]").append(l)
                        .append("ScriptType: v4.00+").append(l)
                        .append("Collisions: Normal").append(l)
                        .append("Timer: 100.0000").append(l)
                        .append(l)
                        .append("[V4+ Styles]").append(l)
                        .append("Format: Name, MarginV").append(l)
                        .append("Style: Default, 30").append(l)
                        .append(l)
                        .append("[Events]").append(l)
                        .append("Format: Layer, Start, End, Style, MarginL, MarginR, MarginV, Text").append(l);
        super.parseSections(new CharArrayReader(header.toString()));
    }

    /**
     * Every event takes the style of the first event.
     */
    @Override
    protected final void loadEvents(final ParallelArrayMap d) {
        super.loadEvents(d);
        if (d.isEmpty())
            return;
        // Slot 2 of an event's char array holds its style.
        final char[] firstStyle = ((char[][]) ((KeyValue) d.valueAt(0)).value)[2];
        // Counts down from size - 1 to 1, leaving index 0 untouched.
        for (int c = d.size; --c > 0;)
            ((char[][]) ((KeyValue) d.valueAt(c)).value)[2] = firstStyle;
    }

    @Override
    protected final char[][] parseNextEvent(final PeekableReader r, final CharBuffer b,
                                            final char[][] records, final EventFormat ef, final char[][] e) {
        int c;
        do  {
            if (!r.readLineInto(b, true))
                return null;
            b.trim();
        }
        while (b.length == 0 || (c = ArrayUtils2.indexOf(b.chars, 0, b.length, '>')) <= 0);
        final char[] start = new char[11];
        b.copyChars(start, 0, 11);
        // Eleven characters of "00:01:02,500" give "00:01:02,50", and the comma at index 8 becomes
        // '.'.
        start[8] = '.';
        e[0] = start;
        final char[] end = new char[11];
        // The end time is copied from the first digit after '>'.
        for (int cc = b.length, d = c + 1; d < cc; d++)
            if (Bytes.isDigit(b.chars[d])) {
                b.copyChars(end, d, 11);
                break;
            }
        end[8] = '.';
        e[1] = end;
        if (e[2] == null)
            e[2] = "Default".toCharArray();
        b.setLength(0);
        // cont is the length before the current line is appended, so a blank line leaves b.length
        // == cont and ends the cue.
        for (int cont = 0; r.readLineInto(b, false);) {
            b.trimTrailing(cont, b.length);
            if (b.length == cont)
                break;
            b.append("\\N");
            cont = b.length;
        }
        // Drops the "\N" added after the last text line.
        if (b.length > 1)
            b.setLength(b.length - 2);
        final char[] text;
        b.copyChars(text = new char[b.length], 0, b.length);
        e[6] = text;
        return e;
    }
}
