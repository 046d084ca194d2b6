/*
 * Loads every event line up front and answers time lookups from memory. The constructor parses the
 * headers through the base class. loadEvents then copies each parsed event, stores it keyed by its
 * end time with its start time alongside, and closes the reader. The overridden parseEventFields
 * finds by end time the stored event for the requested time and copies it into currentFields.
 */
package lib;

import java.io.EOFException;
import java.io.Reader;

public class SsaSubtitleRenderer extends SubtitleRenderer {

	public static boolean isSsaExtension(String fn) {
		if (!StringUtils.equalsIgnoreCase("ssa", fn)
				&& !StringUtils.equalsIgnoreCase("ass", fn))
			return false;
		return true;
	}

	private final ParallelArrayMap events = new ParallelArrayMap();

	public SsaSubtitleRenderer(Reader in) throws EOFException {
		super(in);

		loadEvents(events);
	}

	protected void loadEvents(ParallelArrayMap d) {
		char[][] current1;
		while ((current1 = parseNextEvent(lineReader, lineBuffer, eventFields, eventFormat, currentFields)) != null) {
			// a line with fewer columns than the format (a blank line) comes back without fields
			if (current1[0] == null) continue;
			// The copy is needed because every parse writes into the same currentFields array.
			char[][] current = (char[][]) ArrayUtils2.deepClone(current1);
			if (d.size > 0) {
				char[] previousStyle = ((char[][]) ((KeyValue) d.valueAt(d.size - 1)).value)[2];
				char[] style = current[2];
				// When the style equals the previous event's style, the earlier array is reused,
				// so consecutive events share one style array.
				if (ScanlineEncoder.mismatchChars(style, 0, style.length, previousStyle, previousStyle.length) == 0)
					current[2] = previousStyle;
			}
			d.setEntry(getEndTime(current1), new KeyValue(getStartTime(current1), current));
		}
		d.trimToSize();

		close();
	}

	@Override
	public final boolean isEmpty5() {
		if (!super.isEmpty5() && !events.isEmpty()) return false;
		return true;
	}

	public final long getLastEnd() {
		return (Long) events.keyAt(events.size - 1);
	}

	protected char[][] parseNextEvent(PeekableReader lineReader, CharBuffer lineBuffer,
									  char[][] eventFields, EventFormat eventFormat, char[][] currentFields) {
		return super.parseEventFields(0, lineReader, lineBuffer, eventFields, eventFormat, currentFields);
	}

	@Override
	protected final char[][] parseEventFields(long time, PeekableReader lineReader, CharBuffer lineBuffer,
											  char[][] eventFields, EventFormat eventFormat, char[][] currentFields) {
		int index;
		// A negative result is turned into an insertion point with -1 - index; an index past the
		// last event means nothing is found.
		if ((index = events.indexOf(time)) < 0) index = -1 - index;
		if (index >= events.size) return null;
		KeyValue current = (KeyValue) events.valueAt(index);
		// The event must also span the requested time from its start to its end; otherwise null is
		// returned.
		if (!MathUtils.inRange(time, (Long) current.key, (Long) events.keyAt(index)))
			return null;
		System.arraycopy(current.value, 0, currentFields, 0, ((char[][]) current.value).length);
		return currentFields;
	}

}
