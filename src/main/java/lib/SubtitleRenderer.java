/*
 * Renders one subtitle event at a time from an ASS/SSA-style script. The constructor reads header
 * sections up to the [Events] Format line. On the way it builds styles from [V4+ Styles] or [V4
 * Styles] and records the event column positions. Each render call with a time outside the current
 * start/end window reads the next event line into currentFields. It then draws that event's rows
 * into a cached picture and paints the picture at x, y. setPlayResolution and configure change
 * scale, size limits and fonts between calls; close releases the picture and the reader.
 */
package lib;

import java.io.EOFException;
import java.io.Reader;

public class SubtitleRenderer {

	/**
	 * Cached picture for the current event; created lazily in render, and dropped by
	 * setPlayResolution and close so that a later render builds a new one.
	 */
	private PictureLoader frameBuffer;
	/**
	 * Shared by the header parse and by render, so event lines are read sequentially from where
	 * parseSections stopped.
	 */
	final PeekableReader lineReader;

	/**
	 * Multiplies margins and sizes in render and \fs tags; setPlayResolution sets it to height /
	 * width.
	 */
	public float scale = 1f;
	/** larger numbers means larger glyphs */
	private int videoWidth = 21, videoHeight = 4096;

	/**
	 * Parses the header eagerly and throws EOFException if input ends before an [Events] Format
	 * line is reached.
	 */
	public SubtitleRenderer(Reader reader) throws EOFException {
		lineReader = new PeekableReader(reader);
		parseSections(lineReader);
	}

	/** Draws a piece of a line at x and gives the x where the next piece starts. */
	private static int drawTextLine(Canvas g, String s, int x,
									 int fill, int shadow, int outline) {
		if (s.isEmpty()) return x;

		// Layers go outline at offset (2,2), then shadow at (1,1), then fill at the pen position,
		// so the fill sits on top.
		if (ColorRange.hasValue(outline)) {
			g.setStyle(outline);
			g.drawString(s, x + 2, 2);
		}

		if (ColorRange.hasValue(shadow)) {
			g.setStyle(shadow);
			g.drawString(s, x + 1, 1);
		}

		g.setStyle(fill);
		g.drawString(s, x, 0);
		// The next piece starts at x plus the value indexOfName gives for s, the same measure
		// drawStyledText uses to centre the whole row.
		return x + g.indexOfName(s);
	}

	/**
	 * Alternates between drawing plain runs and applying the {...} tag after each run. colors and
	 * canvas font changes persist, so a tag in one row carries into the rows drawn after it.
	 */
	private static void drawStyledText(Canvas g, float scale, String s, int[] colors, boolean canChangeFont,
									   int minSize, int maxSize) {
		int tagStart = -1, tagEnd = -1;
		int pos = 0;
		// one row a line, centred on its text without the tags
		String text = s.replaceAll("\\{[^}]*}", "");
		// Each row with visible text first moves the origin up by the canvas height, stacking rows
		// upward; a row holding only tags takes no space.
		if (!text.isEmpty()) g.translate(0, 0 - g.getHeight());
		// Centres on the tag-free text measured with the font in effect before this row's tags,
		// e.g. a measure of 120 starts drawing at -60.
		int x = -(g.indexOfName(text) / 2);
		do {
			tagStart = s.indexOf('{', pos);
			// No further '{': the rest of the string is the last run, or the whole string when pos
			// is 0.
			if (tagStart < 0) {
				if (pos == 0) {
					drawTextLine(g, s, x, colors[0], colors[1], colors[2]);
					return;
				}

				drawTextLine(g, s.substring(pos), x, colors[0], colors[1], colors[2]);
				return;
			}

			tagEnd = s.indexOf('}', tagStart);
			// An unclosed '{' is drawn as literal text from pos onward, brace included.
			if (tagEnd < 0) {
				drawTextLine(g, s.substring(pos), x, colors[0], colors[1], colors[2]);
				return;
			}

			if (tagStart > pos) {
				x = drawTextLine(g, s.substring(pos, tagStart), x, colors[0], colors[1], colors[2]);
			}

			String tag = s.substring(tagStart + 1, tagEnd);
			// render passes canChangeFont true only while the style's active font name is the very
			// String of its own font name, i.e. no override set by configure.
			if (canChangeFont && tag.startsWith("\\fn")) {
				FontLoader f = g.getColorSpace();
				g.configure(FontLoader.createFont(tag.substring(3), false, f.font.getFamily(), f.font.getStyle(), f.font.getSize()));
			} else if (tag.startsWith("\\fs") && digitsEnd(tag, 3) > 3) {
				int size = (int) Math.ceil(MathUtils.clamp(Integer.parseInt(tag.substring(3, digitsEnd(tag, 3))), minSize, maxSize) * scale);
				g.setLineWidth(size);
			} else if (tag.startsWith("\\b1")) {
				FontLoader f = g.getColorSpace();
				g.configure(FontLoader.createFont(f.font.getFamily(), false, null, f.font.getStyle() | 1, f.font.getSize()));
			} else if (tag.startsWith("\\b0")) {
				FontLoader f = g.getColorSpace();
				g.configure(FontLoader.createFont(f.font.getFamily(), false, null, f.font.getStyle() & (~1), f.font.getSize()));
			} else if (tag.startsWith("\\c")) {
				// Slot 0 is the fill colour; \3c changes slot 1, drawn at offset (1,1), and \4c
				// changes slot 2, drawn at offset (2,2).
				colors[0] = SubtitleStyle.parseColor(tag.toCharArray(), 2, tag.length() - 2, colors[0]);
			} else if (tag.startsWith("\\1c") || tag.startsWith("\\2c")) {
				colors[0] = SubtitleStyle.parseColor(tag.toCharArray(), 3, tag.length() - 3, colors[0]);
			} else if (tag.startsWith("\\3c")) {
				colors[1] = SubtitleStyle.parseColor(tag.toCharArray(), 3, tag.length() - 3, colors[1]);
			} else if (tag.startsWith("\\4c")) {
				colors[2] = SubtitleStyle.parseColor(tag.toCharArray(), 3, tag.length() - 3, colors[2]);
			}

			// Resume after the closing brace; tags matching none of the prefixes are dropped
			// without drawing.
			pos = tagEnd + 1;
		} while (true);
	}

	/**
	 * Returns the first non-digit index at or after from, or from itself when none; "\fs24x" from
	 * 3 gives 5.
	 */
	private static int digitsEnd(String s, int from) {
		int i = from;
		while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
		return i;
	}

	/**
	 * Overwritten by every readLineInto, so style lines that must be kept are copied out of it.
	 */
	final CharBuffer lineBuffer = new CharBuffer();

	/** hh:mm:ss.ms -> 00:00:00.00 */
	private static long parseTimestamp(char[] s) {
		// Exactly three ':'-separated parts are required, otherwise IllegalArgumentException
		// carrying the text.
		char[][] parts = new char[4][];
		int n = StringUtils.splitChars(s, 0, s.length, ':', parts);
		if (n != 3)
			throw new IllegalArgumentException(new String(s));

		int i = ArrayUtils2.indexOf(parts[2], '.');
		if (i < 0)
			return Bytes.toMillis(Integer.parseInt(new String(parts[0])),
					Integer.parseInt(new String(parts[1])),
					Integer.parseInt(new String(parts[2])), 0);

		String ms;
		// Fraction digits are scaled to thousandths: "0:01:02.5" gives 500, ".05" gives 50; three
		// or more digits pass through unscaled.
		int b = Integer.parseInt(ms = new String(parts[2], i + 1, parts[2].length - i - 1));
		switch (ms.length()) {
			case 2:
				b *= 10;
				break;
			case 1:
				b *= 100;
				break;
		}

		return Bytes.toMillis(Integer.parseInt(new String(parts[0])),
				Integer.parseInt(new String(parts[1])),
				Integer.parseInt(new String(parts[2], 0, i)), b);
	}

	/**
	 * Slot 0 of the seven-slot layout that parseEventFields fills; subclasses may override.
	 */
	protected long getStartTime(char[][] fields) {
		return parseTimestamp(fields[0]);
	}

	protected long getEndTime(char[][] fields) {
		return parseTimestamp(fields[1]);
	}

	/**
	 * Inclusive window of the current event; with the initial -1, any time of 0 or more triggers
	 * reading the first event.
	 */
	public long startTime = -1, endTime = -1;

	/**
	 * Non-null only between obtaining the picture's canvas and finishing a draw; render nulls it
	 * afterwards.
	 */
	private Canvas graphics;

	/**
	 * Example: 1920 by 1080 gives scale 0.5625. A width of 0 or less throws before scale changes.
	 */
	public final void setPlayResolution(int width, int height) {
		float n = (float) height / width;
		if (width <= 0) throw new IllegalArgumentException(String.valueOf(width));

		scale = n;
		frameBuffer = null;
	}

	/**
	 * Stores the limits render passes as min and max size to getFont and \fs. It points each style
	 * at the override, or back to its own font, and clears the cached font so it is rebuilt.
	 */
	public final void configure(String fontOverride, int minSize, int maxSize) {
		this.videoWidth = minSize;
		this.videoHeight = maxSize;

		for (SubtitleStyle f : (Iterable<SubtitleStyle>) styles.values()) {
			if (fontOverride == null) {
				f.activeFontName = f.fontName;
				f.font = null;
			} else {
				f.activeFontName = fontOverride;
				f.font = null;
			}
		}
	}

	/**
	 * Flushes the picture before closing the reader.
	 */
	public final void close() {
		if (frameBuffer != null) {
			frameBuffer.flush();
			frameBuffer = null;
		}

		lineReader.close();
	}

	/**
	 * The first style parsed, used when an event names no known style; render needs at least one
	 * Style line to have set it.
	 */
	private SubtitleStyle defaultStyle;

	/**
	 * Keyed by style name; a later duplicate replaces the earlier entry in the map, but
	 * defaultStyle keeps the first.
	 */
	private final SortedMap styles = new FlexMap();

	/**
	 * Split target sized to the Format column count; null until the event Format line is parsed.
	 */
	char[][] eventFields;

	public EventFormat eventFormat;

	/**
	 * Slots: start, end, style, marginL, marginR, marginV, text.
	 */
	public final char[][] currentFields = new char[7][];

	protected void parseSections(CharArrayReader r) throws EOFException {
		final char[] eventSection = "[Events]".toCharArray();
		final char[] styleSection = "[V4+ Styles]".toCharArray();
		// there is also the older version, "[V4 Styles]"
		final char[] styleSection2 = "[V4 Styles]".toCharArray();
		final char[] formatPfx = "Format:".toCharArray();
		final char[] pfx = "Style:".toCharArray();

		final ObjectList2 styleSectionContent = new ObjectList();

		do {
			if (!r.readLineInto(lineBuffer, true)) throw new EOFException();

			char[] value;

			if (lineBuffer.trim().length == 0) continue;
			// Headers are matched by how the line ends. Every nonblank line is copied until a
			// bracketed line that is not another style header.
			if (lineBuffer.endsWith(styleSection, styleSection.length)
					|| lineBuffer.endsWith(styleSection2, styleSection2.length)) {
				styleSectionContent.clear();
				read:
				do {
					if (!r.readLineInto(lineBuffer, true)) throw new EOFException();
					if (lineBuffer.trim().length == 0) continue;
					if (lineBuffer.chars[0] == '[') {
						// a repeated style section header does not end the section
						if (!lineBuffer.endsWith(styleSection, styleSection.length)
								&& !lineBuffer.endsWith(styleSection2, styleSection2.length)) break read;
						continue;
					}
					value = new char[lineBuffer.length];
					lineBuffer.copyChars(value, 0, value.length);
					styleSectionContent.add(value);
				} while (true);

				// A Format: line sets the columns for the Style: lines after it; a Style line
				// before any Format line has no spec to split.
				if (!styleSectionContent.isEmpty()) {
					final int n = styleSectionContent.size();
					char[] spec = null;
					for (int i = 0; i < n; i++) {
						if (ArrayUtils2.mismatchChars((char[]) styleSectionContent.get(i),
								0, formatPfx.length, formatPfx, formatPfx.length) == 0) {
							spec = (char[]) styleSectionContent.get(i);
						}
						if (ArrayUtils2.mismatchChars((char[]) styleSectionContent.get(i),
								0, pfx.length, pfx, pfx.length) != 0) {
							continue;
						}

						SubtitleStyle src = new SubtitleStyle();
						char[] output = (char[]) styleSectionContent.get(i);
						value = output;
						char[] buf = spec;

						int pos = 0, j = ArrayUtils2.indexOf(buf, ':');
						if (j >= 0) pos = j + 1;

						char[][] names = new char[32][];
						int count = StringUtils.splitChars(buf, pos, buf.length, ',', names);
						StringUtils.trimAll(names, count);

						pos = 0;
						j = ArrayUtils2.indexOf(value, ':');
						if (j >= 0) pos = j + 1;

						char[][] name = new char[count][];
						StringUtils.splitChars(value, pos, value.length, ',', name);
						StringUtils.trimAll(name, name.length);

						// Defaults Default, SansSerif and 21 apply when the column is absent.
						src.name = "Default";
						if ((pos = ArrayUtils2.indexOfArray(names, count, "Name".toCharArray())) >= 0) {
							src.name = new String(name[pos]);
						}
						src.fontName = "SansSerif";
						if ((pos = ArrayUtils2.indexOfArray(names, count, "Fontname".toCharArray())) >= 0) {
							src.fontName = new String(name[pos]);
						}
						src.activeFontName = src.fontName;
						src.fontSize = 21;
						if ((pos = ArrayUtils2.indexOfArray(names, count, "Fontsize".toCharArray())) >= 0) {
							src.fontSize = Bytes.parseDecimal(name[pos]);
						}
						int bold = 0;
						if ((pos = ArrayUtils2.indexOfArray(names, count, "Bold".toCharArray())) >= 0) {
							bold = Bytes.parseDecimal(name[pos]);
						}
						int italic = 0;
						if ((pos = ArrayUtils2.indexOfArray(names, count, "Italic".toCharArray())) >= 0) {
							italic = Bytes.parseDecimal(name[pos]);
						}
						src.styleFlags = 0;
						// Only a positive value sets the bit, so -1 or 0 leaves it off.
						if (bold > 0) src.styleFlags |= 1; // bold
						if (italic > 0) src.styleFlags |= 2; // italic

						// SecondaryColour is parsed first and then replaced by PrimaryColour when
						// that column exists, each call getting the current value as its last
						// argument.
						if ((pos = ArrayUtils2.indexOfArray(names, count, "SecondaryColour".toCharArray())) >= 0) {
							src.primaryColour = SubtitleStyle.parseColor(name[pos], 0, name[pos].length, src.primaryColour);
						}
						if ((pos = ArrayUtils2.indexOfArray(names, count, "PrimaryColour".toCharArray())) >= 0) {
							src.primaryColour = SubtitleStyle.parseColor(name[pos], 0, name[pos].length, src.primaryColour);
						}
						// OutlineColour is preferred; TertiaryColour is read only when
						// OutlineColour is absent.
						if ((pos = ArrayUtils2.indexOfArray(names, count, "OutlineColour".toCharArray())) < 0) {
							pos = ArrayUtils2.indexOfArray(names, count, "TertiaryColour".toCharArray());
						}
						if (pos >= 0) {
							src.outlineColour = SubtitleStyle.parseColor(name[pos], 0, name[pos].length, src.outlineColour);
						}
						if ((pos = ArrayUtils2.indexOfArray(names, count, "BackColour".toCharArray())) >= 0) {
							src.backColour = SubtitleStyle.parseColor(name[pos], 0, name[pos].length, src.backColour);
						}

						if ((pos = ArrayUtils2.indexOfArray(names, count, "MarginL".toCharArray())) >= 0) {
							src.marginLeft = Bytes.parseDecimal(name[pos]);
						}
						if ((pos = ArrayUtils2.indexOfArray(names, count, "MarginR".toCharArray())) >= 0) {
							src.marginRight = Bytes.parseDecimal(name[pos]);
						}
						if ((pos = ArrayUtils2.indexOfArray(names, count, "MarginV".toCharArray())) >= 0) {
							src.marginVertical = Bytes.parseDecimal(name[pos]);
						}

						styles.put(src.name, src);
						if (defaultStyle == null) defaultStyle = src;
					}
				}
			}

			// After a style section, lineBuffer still holds the header that ended it, so an
			// [Events] header right after styles is caught here.
			if (!lineBuffer.endsWith(eventSection, eventSection.length)) continue;

			// Blank and bracketed lines are skipped; the first other line must begin with Format:,
			// or IllegalArgumentException.
			do {
				if (!r.readLineInto(lineBuffer, true)) throw new EOFException();
			} while (lineBuffer.trim().length == 0 || lineBuffer.chars[0] == '[');

			if (ArrayUtils2.mismatchChars(formatPfx, 0, formatPfx.length,
					lineBuffer.chars, formatPfx.length) != 0) throw new IllegalArgumentException(lineBuffer.toString());

			char[] buf = lineBuffer.chars;
			int len = lineBuffer.length;

			EventFormat fmt = new EventFormat();
			char[][] names = new char[32][];
			int pos = 0, j = ArrayUtils2.indexOf(buf, 0, len, ':');
			if (j >= 0) pos = j + 1;
			int count = StringUtils.splitChars(buf, pos, len, ',', names);
			StringUtils.trimAll(names, count);

			fmt.start = ArrayUtils2.indexOfArray(names, count, "Start".toCharArray());
			fmt.end = ArrayUtils2.indexOfArray(names, count, "End".toCharArray());
			fmt.style = ArrayUtils2.indexOfArray(names, count, "Style".toCharArray());
			fmt.marginL = ArrayUtils2.indexOfArray(names, count, "MarginL".toCharArray());
			fmt.marginR = ArrayUtils2.indexOfArray(names, count, "MarginR".toCharArray());
			fmt.marginV = ArrayUtils2.indexOfArray(names, count, "MarginV".toCharArray());
			fmt.text = ArrayUtils2.indexOfArray(names, count, "Text".toCharArray());
			fmt.count = count;

			eventFormat = fmt;
			// Returns with the reader positioned at the first line after Format, where render
			// continues.
			eventFields = new char[eventFormat.count][];
			return;
		} while (true);
	}

	public boolean isEmpty5() {
		if (eventFields == null) return true;
		return false;
	}

	/**
	 * Ignores time here; an override can choose lines by time.
	 */
	protected boolean readEvent(long time, PeekableReader r, CharBuffer buf) {
		return r.readLineInto(buf, true);
	}

	/**
	 * Returns null at end of input, otherwise output with seven slots.
	 */
	protected char[][] parseEventFields(long time, PeekableReader r, CharBuffer buf,
										char[][] spec, EventFormat fmt, char[][] output) {
		char[][] lineFields = spec;
		if (!readEvent(time, r, buf)) return null;
		buf.trim();

		char[] chars = buf.chars;
		int len = buf.length;
		// A ',' before the first ':' means the colon lies inside a field, so the line is treated
		// as having no prefix; Comment lines get count 0.
		int j = ArrayUtils2.indexOf(chars, 0, len, ':'), count = 0;
		if (j > 0) {
			if (ArrayUtils2.indexOf(chars, 0, j, ',') > 0) j = -1;
			else if (new String(chars, 0, j).trim().equals("Comment")) count = 0;
			else count = StringUtils.splitChars(chars, j + 1, len, ',', lineFields);
		}
		// Fields shift one slot right and "0" becomes field 1, counted in count.
		if (j < 0) {
			// line without a prefix: insert "0" as the second field
			count = 1 + StringUtils.splitChars(chars, 0, len, ',', lineFields, lineFields.length - 1);
			System.arraycopy(lineFields, 1, lineFields, 2, lineFields.length - 2);
			lineFields[1] = new char[]{'0'};
		}
		// Too few fields to reach the text column clears every slot; render then returns without
		// drawing.
		if (count <= fmt.text) {
			output[0] = null;
			output[1] = null;
			output[2] = null;
			output[3] = null;
			output[4] = null;
			output[5] = null;
			output[6] = null;
			return output;
		}
		StringUtils.trimAll(lineFields, lineFields.length);
		output[0] = fieldAt(lineFields, fmt.start);
		output[1] = fieldAt(lineFields, fmt.end);
		output[2] = fieldAt(lineFields, fmt.style);
		output[3] = fieldAt(lineFields, fmt.marginL);
		output[4] = fieldAt(lineFields, fmt.marginR);
		output[5] = fieldAt(lineFields, fmt.marginV);
		output[6] = fieldAt(lineFields, fmt.text);
		return output;
	}

	/**
	 * An index that is negative or past the array gives an empty field instead of an exception.
	 */
	private static char[] fieldAt(char[][] fields, int index) {
		if (index < 0 || index >= fields.length) return new char[0];
		return fields[index];
	}

	/**
	 * Only when the first row ends with '}' does anything move. For each row but the last, it
	 * moves everything from its last '{', extended back over directly adjacent "}{" pairs, to the
	 * front of the next row. ["x{a}{b}", "y"] becomes ["x", "{a}{b}y"].
	 */
	private static void mergeBrokenTags(String[] text) {
		if (text.length <= 1) return;
		if (text[0].isEmpty() || text[0].charAt(text[0].length() - 1) != '}') return;
		int n = text.length - 1;
		int tagPos;
		for (int i = 0; i < n; i++) {
			tagPos = -1;
			int j = text[i].length();
			while ((j = text[i].lastIndexOf('{', j)) >= 0) {
				tagPos = j;
				j--;
				if (j < 0 || text[i].charAt(j) != '}') break;
			}
			if (tagPos < 0) continue;
			text[i + 1] = text[i].substring(tagPos) + text[i + 1];
			text[i] = text[i].substring(0, tagPos);
		}
	}

	/**
	 * At most one event line is read per call, so a jump in time advances one event per call.
	 */
	public final void render(Canvas canvas, long time, int width, int height, int x, int y) {
		if (startTime > time || endTime < time) {
			if(parseEventFields(time, lineReader, lineBuffer, eventFields, eventFormat, currentFields)==null)
				return;
			// The window is left unchanged, so the next call reads another line.
			if (currentFields[0] == null) return;
			startTime = getStartTime(currentFields);
			endTime = getEndTime(currentFields);
			if (frameBuffer == null) {
				frameBuffer = PictureLoader.create(width, height, 256, false);
				graphics = frameBuffer.getCanvas();
			} else {
				graphics = frameBuffer.getCanvas();
				graphics.drawRegion(0, 0, 0, width, height);
			}
		}

		// render/rerender
		if (frameBuffer == null) {
			// Reached when the picture was dropped while the event is still current.
			frameBuffer = PictureLoader.create(width, height, 256, true);
			graphics = frameBuffer.getCanvas();
		}
		// A planar picture gets a fresh canvas each call, so its event is redrawn every time.
		if (frameBuffer.isPlanar()) {
			if (graphics != null) graphics.flush2();
			graphics = frameBuffer.getCanvas();
		}

		// Otherwise graphics is set only just after a new event or picture, so the event is drawn
		// once and later calls only repaint the cached picture.
		if (graphics != null) {
			SubtitleStyle f = null;
			String key;
			// Exact name first; an unknown name starting with '*' is tried without it, and an
			// empty or still unknown name uses defaultStyle.
			if (!(key = new String(currentFields[2])).isEmpty()
					&& (f = (SubtitleStyle) styles.get(key)) == null
					&& key.charAt(0) == '*') {
				f = (SubtitleStyle) styles.get(key.substring(1));
			}
			if (f == null) f = defaultStyle;
			float n = scale;
			// Width 1920, margins 10 and 10, scale 0.5: xx = 1910 / 2 = 955, origin x = 960, the
			// centre.
			int xx = (int) (width - (f.marginLeft + f.marginRight) * n) / 2;
			graphics.translate((int) (xx + f.marginLeft * n),
					(int) (height - f.marginVertical * n));
			String[] text;
			// Splits on a backslash followed by N or n.
			mergeBrokenTags(text = new String(currentFields[6]).split("\\\\[Nn]"));
			int[] colors = new int[]{f.primaryColour, f.outlineColour, f.backColour};

			graphics.configure(f.getFont(n, videoWidth, videoHeight));
			// Rows go last first because each moves the origin upward, leaving the last row
			// lowest.
			for (int i = text.length; --i >= 0; )
				drawStyledText(graphics, n, text[i], colors, f.activeFontName == f.fontName,
						videoWidth, videoHeight);

			graphics.flush2();
			graphics = null;
		}
		canvas.drawPicture(frameBuffer, x, y);
	}

}
