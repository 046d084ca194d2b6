package lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers: big-endian byte order, characters and digits, hex, value conversion,
 * sizes and times as text.
 */
public final class Bytes
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Bytes()
	{
	}

	// byte order (big-endian, as ValueReader/ValueWriter and PNG use it)

	/** Big-endian int of len bytes from off. */
	public static int getInt(byte[] b, int off, int len)
	{
		// Bytes shift in from the right. For len 4 the top byte sets the sign, and for len over 4
		// the earliest bytes are shifted out. Example: 0x01 0x02 with len 2 gives 258.
		int v = 0;
		for (int i = 0; i < len; i++)
		{
			v = (v << 8) | (b[off + i] & 0xff);
		}
		return v;
	}

	public static int readInt(byte[] b, int off, int len)
	{
		return getInt(b, off, len);
	}

	public static int readInt(byte[] b)
	{
		return getInt(b, 0, 4);
	}

	/** Big-endian int of len bytes from off (unsigned for len < 4). */
	public static int toInt(byte[] b, int off, int len)
	{
		return getInt(b, off, len);
	}

	public static long getLong(byte[] b)
	{
		long v = 0L;
		for (int i = 0; i < 8; i++)
		{
			// b[0] is the most significant byte, so 0x80 there gives a negative value.
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	public static long toLong(byte[] b)
	{
		return getLong(b);
	}

	/** Writes the low len bytes of v, big-endian, at off. */
	public static void writeLong(long v, int len, byte[] b, int off)
	{
		// Fills from off + len - 1 back to off, shifting v right each step: v = 0x1234 with len 2
		// gives 0x12, 0x34. The shift keeps the sign, so a len past 8 pads with 0xFF for a
		// negative v and with 0 otherwise.
		for (int i = len; --i >= 0; v >>= 8)
		{
			b[off + i] = (byte) v;
		}
	}

	public static void putShort(short v, int len, byte[] b, int off)
	{
		// The short is widened with its sign, so a negative v with len over 2 writes 0xFF in the
		// extra high bytes.
		writeLong(v, len, b, off);
	}

	public static void putInt(int v, byte[] b)
	{
		writeLong(v, 4, b, 0);
	}

	public static void writeInt(int v, byte[] b)
	{
		writeLong(v, 4, b, 0);
	}

	public static void putLong(long v, byte[] b)
	{
		writeLong(v, 8, b, 0);
	}

	/** Unsigned values of the bytes. */
	public static int[] toInts(byte[] b, int[] out)
	{
		// Only the shorter of the two lengths is filled; the rest of out keeps its values.
		for (int i = MathUtils.min(b.length, out.length); --i >= 0;)
		{
			out[i] = b[i] & 0xff;
		}
		return out;
	}

	// characters

	public static char toLower(char c)
	{
		return Character.toLowerCase(c);
	}

	public static char toUpper(char c)
	{
		return Character.toUpperCase(c);
	}

	public static boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}

	/** True for a visible character. */
	public static boolean isVisible(char c)
	{
		// The first test drops space and the control characters below it; the second drops the
		// other whitespace.
		return c > ' ' && !Character.isWhitespace(c);
	}

	public static int parseHexDigit(char c)
	{
		return Character.digit(c, 16);
	}

	/** Hex number in chars[from..to). */
	public static long parseHex(char[] chars, int from, int to)
	{
		long v = 0L;
		for (int i = from; i < to; i++)
		{
			int d = parseHexDigit(chars[i]);
			// A bad digit fails with the whole range as the message. An empty range gives 0, and
			// past 16 digits the earliest ones are shifted out.
			if (d < 0) throw new NumberFormatException(new String(chars, from, to - from));
			v = (v << 4) | d;
		}
		return v;
	}

	/** Hex colour or number, with or without a leading '#' or "0x". */
	public static int parseHex(String s)
	{
		s = s.trim();
		// Only one prefix is removed, and '#' is checked first. An empty rest gives 0.
		int from = s.startsWith("#") ? 1 : s.startsWith("0x") || s.startsWith("0X") ? 2 : 0;
		// The cast keeps the low 32 bits, so "FFFFFFFF" gives -1.
		return (int) parseHex(s.toCharArray(), from, s.length());
	}

	public static String toHex(int v)
	{
		// No leading zeros; a negative value shows its two's complement, so -1 gives "FFFFFFFF".
		return Integer.toHexString(v).toUpperCase();
	}

	/** The 8 hex digits of v into out. */
	public static char[] toHex(int v, char[] out)
	{
		// Writes the last digit first. The unsigned shift stops a negative v from refilling with
		// ones. out needs at least 8 chars.
		for (int i = 8; --i >= 0; v >>>= 4)
		{
			out[i] = HEX[v & 0xf];
		}
		return out;
	}

	/** Hex of the MD5 digest of the bytes. */
	public static char[] encode(byte[] bytes) throws NoSuchAlgorithmException
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
		char[] out = new char[digest.length * 2];
		for (int i = digest.length; --i >= 0;)
		{
			// The byte is widened with its sign, so the nibble is masked after the shift. Each
			// digest byte gives two digits, high first.
			out[i * 2] = HEX[(digest[i] >>> 4) & 0xf];
			out[i * 2 + 1] = HEX[digest[i] & 0xf];
		}
		return out;
	}

	// digits

	/** Decimal digits of v (at least two) into out; returns their count. */
	public static int writeDigits(int v, char[] out)
	{
		String s = Integer.toString(v);
		int n = 0;
		// A single digit gets a leading zero, so 7 gives "07". "-5" is already two chars and is
		// not padded. out must hold up to 11 chars.
		if (s.length() < 2) out[n++] = '0';
		for (int i = 0; i < s.length(); i++)
		{
			out[n++] = s.charAt(i);
		}
		return n;
	}

	public static String toDecimal(int v)
	{
		return Integer.toString(v);
	}

	public static String toText(int v)
	{
		return Integer.toString(v);
	}

	// conversion

	/**
	 * Converts a value (as read from JSON or settings) to the type asked for.
	 *
	 * @param value the value
	 * @param type the type wanted (a wrapper or primitive class, String, ...), null for as is
	 * @param scale unused when 0
	 * @param fallback returned when the value cannot be converted
	 * @return the converted value; for null, null or the primitive's zero
	 */
	public static Object convert(Object value, Class type, double scale, Object fallback)
	{
		if (type == null) return value;
		// isInstance is false for every primitive class, so the checks below use the wrapper.
		if (type.isPrimitive()) type = wrapperOf(type);
		// A null value always gives the fallback, even for a primitive type.
		if (value == null) return fallback;
		if (type.isInstance(value)) return value;
		// Booleans become 1 or 0 and chars become their code before the numeric conversion.
		if (value instanceof Boolean && Number.class.isAssignableFrom(type)) value = ((Boolean) value) ? 1 : 0;
		if (value instanceof Character && Number.class.isAssignableFrom(type)) value = (int) ((Character) value).charValue();
		try
		{
			if (type == String.class) return String.valueOf(value);
			if (type == Boolean.class)
			{
				if (value instanceof Number) return ((Number) value).doubleValue() != 0.0;
				// Only "true", in any case, gives true. Any other text gives false, never the
				// fallback.
				return Boolean.valueOf(value.toString().trim());
			}
			if (type == Character.class)
			{
				String s = value.toString();
				return s.isEmpty() ? fallback : Character.valueOf(s.charAt(0));
			}
			if (Number.class.isAssignableFrom(type))
			{
				Number n;
				if (value instanceof Number) n = (Number) value;
				else
				{
					String s = value.toString().trim();
					// A "0x" prefix is read as hex into a long; a '.', 'e' or 'E' makes a double;
					// anything else is a long. Text that fails to parse ends in the fallback.
					if (s.startsWith("0x") || s.startsWith("0X")) n = Long.parseLong(s.substring(2), 16);
					else if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) n = Double.parseDouble(s);
					else n = Long.parseLong(s);
				}
				// Narrowing wraps or truncates instead of using the fallback: 300 to Byte gives
				// 44, and 2.9 to Integer gives 2.
				if (type == Integer.class) return n.intValue();
				if (type == Long.class) return n.longValue();
				if (type == Double.class) return n.doubleValue();
				if (type == Float.class) return n.floatValue();
				if (type == Byte.class) return n.byteValue();
				if (type == Short.class) return n.shortValue();
			}
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
		// Types not handled above, such as other Number subclasses, give the fallback.
		return fallback;
	}

	private static Class wrapperOf(Class type)
	{
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == byte.class) return Byte.class;
		if (type == short.class) return Short.class;
		if (type == char.class) return Character.class;
		return type;
	}

	/** The unit letter of a size (B, K, M, G, T, P), upper case. */
	public static char unitOf(char c)
	{
		return toUpper(c);
	}

	/** A size in bytes as the type of the default value (the size itself when there is none). */
	public static Object applyUnit(Double size, Object defaultValue)
	{
		// The size takes the class of the default, so a Long default drops the fraction.
		return defaultValue == null ? size : convert(size, defaultValue.getClass(), 0.0, defaultValue);
	}

	// sizes and times as text

	/** A byte count as text with its unit (B, KB, MB, GB, TB). */
	public static String format(double size)
	{
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int u = 0;
		// Stops at TB, and a negative size stays in bytes. Example: 1536 gives "1.50 KB".
		while (size >= 1024.0 && u < units.length - 1)
		{
			size /= 1024.0;
			u++;
		}
		if (u == 0) return (long) size + " " + units[0];
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
		return String.format(java.util.Locale.ROOT, "%.2f %s", size, units[u]);
	}

	public static String format(long size)
	{
		return format((double) size);
	}

	/** Text of an I/O error for the user: the file for a missing file, else the message. */
	public static String describe(IOException e)
	{
		String message = e.getMessage();
		// With no message the class name is used, so the text is never null.
		if (e instanceof FileNotFoundException || message == null) return message == null ? e.getClass().getSimpleName() : message;
		Throwable cause = e.getCause();
		return cause == null || cause.getMessage() == null ? message : message + ": " + cause.getMessage();
	}

	/**
	 * Appends a time in milliseconds as h:mm:ss, followed by the milliseconds after msSeparator when that is not null.
	 */
	public static CharBuffer formatTime(long ms, String separator, String msSeparator, CharBuffer out)
	{
		return formatTime(ms, separator, msSeparator, true, out);
	}

	/**
	 * Appends a time in milliseconds as h:mm:ss (the hours left out when zero unless alwaysHours),
	 * followed by the milliseconds after msSeparator when that is not null.
	 */
	public static CharBuffer formatTime(long ms, String separator, String msSeparator, boolean alwaysHours, CharBuffer out)
	{
		if (ms < 0)
		{
			// The sign is written once and the rest is formatted from the magnitude.
			out.appendRepeat('-', 1);
			ms = -ms;
		}
		long seconds = ms / 1000L;
		// Hours are neither padded nor wrapped at 24. Example: 3723456 ms with ":" and "." gives
		// "1:02:03.456".
		if (alwaysHours || seconds >= 3600L) out.append(seconds / 3600L).append(separator);
		long minutes = seconds / 60L % 60L;
		if (minutes < 10) out.appendRepeat('0', 1);
		out.append(minutes).append(separator);
		long secs = seconds % 60L;
		if (secs < 10) out.appendRepeat('0', 1);
		out.append(secs);
		if (msSeparator != null)
		{
			long millis = ms % 1000L;
			out.append(msSeparator);
			// Milliseconds are padded to three digits: 5 gives "005".
			if (millis < 100) out.appendRepeat('0', millis < 10 ? 2 : 1);
			out.append(millis);
		}
		return out;
	}

	public static CharBuffer appendTime(long ms, String separator, String msSeparator, CharBuffer out)
	{
		return formatTime(ms, separator, msSeparator, out);
	}

	/** A time in milliseconds as text (see {@link #formatTime}). */
	public static String format(int ms, String separator, String msSeparator, CharBuffer out)
	{
		return formatTime(ms, separator, msSeparator, out).toString();
	}

	public static long toMillis(int hours, int minutes, int seconds, int millis)
	{
		// The first multiplication is done in long, so large hours do not overflow int. Example:
		// 1, 2, 3, 4 gives 3723004.
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
	}

	/**
	 * Appends a date and time as year month day, middle, hours minutes seconds.
	 */
	public static CharBuffer formatTimestamp(long time, String dateSeparator, String middle, String timeSeparator,
			java.util.Calendar calendar, CharBuffer out)
	{
		calendar.setTimeInMillis(time);
		// Calendar months count from 0.
		int[] fields = { calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1,
				calendar.get(java.util.Calendar.DAY_OF_MONTH), calendar.get(java.util.Calendar.HOUR_OF_DAY),
				calendar.get(java.util.Calendar.MINUTE), calendar.get(java.util.Calendar.SECOND) };
		char[] digits = new char[12];
		for (int i = 0; i < fields.length; i++)
		{
			// dateSeparator goes before month and day, middle before the hour, and timeSeparator
			// before minutes and seconds. writeDigits pads each field to two digits.
			if (i > 0) out.append(i == 3 ? middle : i < 3 ? dateSeparator : timeSeparator);
			out.append(digits, 0, writeDigits(fields[i], digits));
		}
		return out;
	}

	/** Appends a date and time (format: a SimpleDateFormat pattern, null for year-month-day hours:minutes). */
	public static CharBuffer appendSize(long time, String format, CharBuffer out)
	{
		// A new formatter is made on each call, with the default time zone and locale.
		return out.append(new java.text.SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm" : format).format(new java.util.Date(time)));
	}

	/**
	 * A number divided by base while it is that big, with the unit prefix (k, M, G, T) and a space after it;
	 * precision 100 keeps two decimals, 10 one, 1 none.
	 */
	public static String scale(long value, int precision, int base)
	{
		// Base 1024 uses an upper-case K; any other base uses a lower-case k.
		String prefixes = base == 1024 ? " KMGT" : " kMGT";
		double v = value;
		int p = 0;
		while (Math.abs(v) >= base && p < prefixes.length() - 1)
		{
			v /= base;
			p++;
		}
		// The decimals are the digit count of precision minus one: 100 gives 2, 10 gives 1, 1 or
		// less gives 0. An unscaled value gets none. Example: 1500 with precision 100 and base
		// 1000 gives "1.50 k".
		int decimals = p == 0 ? 0 : Integer.toString(MathUtils.max(precision, 1)).length() - 1;
		String number = String.format(java.util.Locale.ROOT, "%." + decimals + "f", v);
		return p == 0 ? number + " " : number + " " + prefixes.charAt(p);
	}

	/** Whole number of a decimal text (its fraction dropped). */
	public static int parseDecimal(char[] chars)
	{
		// The cast truncates toward zero ("-2.9" gives -2), clamps values outside the int range,
		// and turns NaN into 0.
		return (int) Double.parseDouble(new String(chars).trim());
	}

	/** The number at the start of chars from..to of s (the digits before anything else). */
	public static long parseNumber(String s, int from, int to)
	{
		long v = 0L;
		boolean negative = from < to && s.charAt(from) == '-';
		// Stops at the first non-digit, so "12ab" gives 12 and text with no digits gives 0.
		// Overflow wraps. Only '-' counts as a sign.
		for (int i = negative ? from + 1 : from; i < to && isDigit(s.charAt(i)); i++)
		{
			v = v * 10L + (s.charAt(i) - '0');
		}
		return negative ? -v : v;
	}

	/** A colour typed as hex (#AARRGGBB, #RRGGBB or RRGGBB); six digits are opaque. */
	public static int parseColor(String s)
	{
		String t = s.trim();
		int digits = t.length() - (t.startsWith("#") ? 1 : 0);
		int color = parseHex(t);
		// Up to six digits get full alpha, so "#FF0000" gives 0xFFFF0000. Eight digits keep their
		// own alpha.
		return digits <= 6 ? color | 0xFF000000 : color;
	}

	/** A colour value as typed in a colour field. */
	public static int parseIntValue(String s)
	{
		return parseHex(s);
	}

	public static Object valueOrDefault(Object value, Object defaultValue)
	{
		return value == null ? defaultValue : value;
	}

	// formats and codecs

	/** Whether a file format can hold a codec's stream. */
	public static boolean isCompatible(org.bytedeco.ffmpeg.avformat.AVOutputFormat format, org.bytedeco.ffmpeg.avcodec.AVCodec codec)
	{
		// avformat_query_codec returns 1 when the format can hold the codec, 0 when it cannot, and
		// a negative value when unsure. Only 1 counts here.
		return org.bytedeco.ffmpeg.global.avformat.avformat_query_codec(format, codec.id(),
				org.bytedeco.ffmpeg.global.avcodec.FF_COMPLIANCE_NORMAL) == 1;
	}

	/**
	 * Whether the file format (short name) can hold the encoder's stream: 1 yes, 0 no, negative when unknown.
	 *
	 * @param mediaType 0 video, 1 audio
	 */
	public static int compare(String formatName, String encoderName, int mediaType)
	{
		org.bytedeco.ffmpeg.avformat.AVOutputFormat format = org.bytedeco.ffmpeg.global.avformat.av_guess_format(formatName, null, null);
		org.bytedeco.ffmpeg.avcodec.AVCodec codec = org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder_by_name(encoderName);
		if (format == null || codec == null) return -1;
		return org.bytedeco.ffmpeg.global.avformat.avformat_query_codec(format, codec.id(),
				org.bytedeco.ffmpeg.global.avcodec.FF_COMPLIANCE_NORMAL);
	}

	// frames

	/** Copies the ARGB picture of a frame into a picture; returns the pixel array (reused when big enough). */
	public static int[] applyFrame(Frame2 frame, PictureLoader picture, int[] pixels)
	{
		return compositeFrame(frame, 0, 0, frame.width, frame.height, picture, pixels);
	}

	/** Copies the ARGB picture of a frame into a picture at (x, y), at most width x height of it; returns the pixel array. */
	public static int[] compositeFrame(Frame2 frame, int x, int y, int width, int height, PictureLoader picture, int[] pixels)
	{
		int w = frame.width, h = frame.height;
		if (pixels == null || pixels.length < w * h)
		{
			pixels = new int[w * h];
		}
		// The duplicate leaves the frame's own buffer position untouched. Big-endian order makes
		// each pixel's first byte its top byte.
		java.nio.ByteBuffer image = ((java.nio.ByteBuffer) frame.image[0]).duplicate().order(java.nio.ByteOrder.BIG_ENDIAN);
		for (int row = 0; row < h; row++)
		{
			// Each row starts at row * stride, so any padding at the end of a row is skipped.
			image.position(row * frame.stride);
			image.asIntBuffer().get(pixels, row * w, w);
		}
		// The drawn area is clipped to the frame's size.
		picture.withPixels(pixels, w, x, y, Math.min(width, w), Math.min(height, h));
		return pixels;
	}
}
