/*
 * Renders a single subtitle event supplied by the caller instead of events read from a script.
 * setEvent stores the text and a time window, and readEvent copies that text into the buffer only
 * while the requested time falls inside the window. Styles come from loadText, which runs the base
 * section parser directly.
 */
package lib;

import java.io.EOFException;

public final class FixedSubtitleRenderer extends SubtitleRenderer {

	public FixedSubtitleRenderer() throws EOFException {
		super(null);
	}

	@Override
	protected final void parseSections(CharArrayReader r) {
		// skip multiline headers
	}

	public final void loadText(String ssa) throws EOFException {
		super.parseSections(new CharArrayReader(ssa));
	}

	private volatile String fixedText;
	private volatile long fixedStart, fixedEnd;

	public final void setEvent(String text, long start, long end) {
		fixedText = text;
		fixedStart = start;
		fixedEnd = end;
	}

	@Override
	protected final long getStartTime(char[][] fields) {
		return fixedStart;
	}

	@Override
	protected final long getEndTime(char[][] fields) {
		return fixedEnd;
	}

	@Override
	protected final boolean readEvent(long time,
									  PeekableReader r, CharBuffer buf) {
		// Both bounds are inclusive: with start 1000 and end 2000, times 1000 and 2000 yield the
		// text, while 2001 does not.
		if (time < fixedStart) return false;
		if (time > fixedEnd) return false;
		if (fixedText == null) return false;
		buf.setLength(0);
		buf.append(fixedText);
		return true;
	}

	{
		fixedText = null;
		fixedStart = fixedEnd = 0;
	}

}
