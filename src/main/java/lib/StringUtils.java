/*
 * Static text helpers: case-folding comparisons that fold only the second string through Bytes,
 * zero padding, capped splitting of strings and char arrays, and trimming of chars Bytes.isVisible
 * rejects. readQuoted copies bracketed or quoted text from a Reader into a CharBuffer, calling
 * itself for each nested pair and rethrowing reader errors unchecked through sneakyThrow.
 */
package lib;

import java.io.Reader;

public final class StringUtils extends ArrayUtils
{

	public static boolean equalsChars(char[] a, int aLen, char[] b, int bLen)
	{
		// Only b's chars pass through Bytes.toLower; a's are compared unchanged, so a must already
		// equal b's lowered form.
		if (aLen != bLen) return false;
		int i = 0, v = aLen;
		int j = 0;
		while (i < v)
		{
			char c1 = a[i++];
			char c2 = b[j++];
			if (c1 != Bytes.toLower(c2)) return false;
		}
		return true;
	}

	public static boolean regionMatches(
		String a,
		int aLen,
		String b,
		int bLen,
		boolean fromEnd)
	{
		if (aLen != bLen)
		{
			return false;
		}
		// Both branches walk from the last index down; fromEnd only picks Bytes.toUpper or
		// Bytes.toLower for b's chars.
		if (fromEnd)
		{
			int i = aLen;
			while (--i >= 0)
			{
				char cb = b.charAt(i);
				char ca = a.charAt(i);
				if (ca != Bytes.toUpper(cb))
				{
					return false;
				}
			}
		}
		else
		{
			int i = aLen;
			while (--i >= 0)
			{
				char cb = b.charAt(i);
				char ca = a.charAt(i);
				if (ca != Bytes.toLower(cb))
				{
					return false;
				}
			}
		}
		return true;
	}

	private static boolean regionMatchesCase(
		String a,
		int aLen,
		String b,
		int bLen)
	{
		return regionMatches(a, aLen, b, bLen, false);
	}

	// NOTE: not guaranteed to work with unicode!
	public static boolean equalsIgnoreCase(String a, String b)
	{
		if (a == null)
		{
			throw new NullPointerException();
		}

		if (b == null)
		{
			return false;
		}

		return (
			(a == b)
			|| regionMatchesCase(a, a.length(), b, b.length())
		);
	}

	private static boolean regionMatchesReverse(
		String a,
		int aLen,
		String b,
		int bLen)
	{
		return regionMatches(a, aLen, b, bLen, true);
	}

	// NOTE: not guaranteed to work with unicode!
	public static boolean equalsIgnoreCaseReverse(String a, String b)
	{
		if (b == null)
		{
			return false;
		}

		return (
			(a == b)
			|| regionMatchesReverse(a, a.length(), b, b.length())
		);
	}

	public static boolean endsWithChar(String s, char ch)
	{
		if (StringUtils.isEmpty(s))
		{
			return false;
		}

		char last = s.charAt(s.length() - 1);
		if (last == ch)
		{
			return true;
		}

		return false;
	}

	private static char[] lowerCaseInPlace(char[] chars, int len)
	{
		while (--len >= 0)
		{
			chars[len] = Bytes.toLower(chars[len]);
		}
		return chars;
	}

	public static char[] toLowerCase(char[] chars)
	{
		if (chars == null)
		{
			return null;
		}
		return lowerCaseInPlace(chars, chars.length);
	}

	public static String toLowerCaseOrNull(String s)
	{
		if (isEmpty(s))
		{
			return null;
		}
		// Works on a toCharArray copy, so s is untouched; a string that isEmpty accepts gives
		// null.
		return new String(toLowerCase(s.toCharArray()));
	}

	public static char[] toUpperCaseInPlace(char[] chars, int len)
	{
		while (--len >= 0)
		{
			chars[len] = Bytes.toUpper(chars[len]);
		}
		return chars;
	}

	public static boolean equalsNullSafe(String a, String b)
	{
		if (a == null)
		{
			if (b == null)
			{
				return true;
			}
			return false;
		}

		if (b == null)
		{
			return false;
		}

		return a.equals(b);
	}

	public static String padLeft(String str, int length)
	{
		// padLeft("7", 3) gives "007"; a string at least length long comes back as is.
		if (str.length() >= length)
		{
			return str;
		}
		int len = length - str.length();
		return StringUtils.repeat('0', len) + str;
	}

	public static String repeat(char ch, int num)
	{
		char[] chars = new char[num];
		char[] result = fill(ch, num, chars);
		String str = new String(result);
		return str;
	}

	private static char[] fill(char ch, int len, char[] chars)
	{
		while (--len >= 0)
		{
			chars[len] = ch;
		}
		return chars;
	}

	public static CharBuffer readQuoted(Reader reader, int start, int end, CharBuffer buff, char[] u4, boolean copyPrefix, boolean unescape)
	{
		// Reads past an opening start up to its matching end into buff or a new CharBuffer,
		// returning null if the reader ends first. A nested start recurses with copyPrefix set, so
		// the inner pair keeps its delimiters: with start '(' and end ')', input a(b)c) gives
		// a(b)c. u4 is scratch for hex digits and chars and needs four slots.
		try
		{
			CharBuffer cb = buff;

			if (cb == null)
			{
				cb = new CharBuffer();
			}

			if (copyPrefix)
			{
				cb.append((char)start);
			}

			while (true)
			{
				int v = reader.read();
				// Testing end first means that when start equals end, as for quotes, the closing
				// quote ends the read instead of nesting.
				if (v == end)
				{
					break;
				}
				else if (v == start)
				{
					readQuoted(reader, start, end, cb, u4, true, unescape);
				}
				else if (start != end && (v == '"' || v == '\''))
				{
					// a quoted string inside brackets is copied as it is, brackets in it included
					readQuoted(reader, v, v, cb, u4, true, false);
				}
				else if (!unescape && v == '\\')
				{
					// A backslash and the next char are kept as a pair, so an escaped end or quote
					// does not close the text.
					cb.appendRepeat('\\', 1).appendRepeat((char)reader.read(), 1);
				}
				else if (v < 0)
				{
					return null;
				}
				else if (unescape && v == '\\')
				{
					int escaped = reader.read();
					char ch;
					switch (escaped)
					{
						case 'b':
							ch = '\b';
							break;
						case 'f':
							ch = '\f';
							break;
						case 'n':
							ch = '\n';
							break;
						case 'r':
							ch = '\r';
							break;
						case 't':
							ch = '\t';
							break;
						case 'u':
							// four hex digits follow
							ch = reader.read(u4, 0, 4) < 0 ? '\uffff' : (char)(int)Bytes.parseHex(u4, 0, 4);
							break;
						default:
							// Any other escaped char stands for itself, so a backslash before a
							// quote or another backslash yields just that char.
							ch = (char)escaped;
							break;
					}
					cb.appendRepeat(ch, 1);
				}
				else
				{
					int len = Character.toChars(v, u4, 0);
					cb.append(u4, 0, len);
				}
			}
			if (copyPrefix)
			{
				cb.appendRepeat((char)end, 1);
			}
			return cb;
		}
		catch (Throwable e)
		{
			// Any throwable, a checked IOException included, is rethrown as it is.
			throw sneakyThrow(e);
		}
	}

	public static boolean isBlank(String str)
	{
		if (str == null) return true;
		for (int i = str.length(); --i >= 0; )
		{
			if (!Character.isWhitespace(str.charAt(i))) return false;
		}
		return true;
	}

	public static String firstLine(String str)
	{
		int i;
		// Only the first newline matters, so "ab\r\ncd" gives "ab\r"; with none, the whole string
		// returns.
		if ((i = str.indexOf('\n', 0)) < 0)
		{
			return str;
		}
		return str.substring(0, i);
	}

	public static int splitChars(char[] chars, int start, int end, char delimiter, char[][] items, int maxItems)
	{
		// Splits chars[start, end) at the delimiter into at most maxItems pieces, the last keeping
		// any further delimiters, and returns the count; items needs maxItems slots, and a null
		// chars gives 0.
		if (chars == null)
		{
			return 0;
		}

		if (maxItems == 1)
		{
			items[0] = new char[end - start];
			System.arraycopy(chars, start, items[0], 0, items[0].length);
			return 1;
		}

		// With "a,b,c" and maxItems 2, limit is 1: the first comma stores "a" and stops the scan,
		// and the branch below stores "b,c", giving 2.
		int limit = maxItems - 1;

		int ii = 0, s = start;

		int i;
		for (i = ii + s; i < end; i++)
		{
			if (chars[i] == delimiter)
			{
				items[ii] = new char[i - s];
				System.arraycopy(chars, s, items[ii], 0, items[ii].length);
				s = i + 1;
				ii++;
				if (ii == limit)
				{
					break;
				}
			}
		}

		if (ii == limit)
		{
			items[ii] = new char[end - s];
			System.arraycopy(chars, s, items[ii], 0, items[ii].length);
			ii++;
		}
		else if (i == end)
		{
			// Text after the last delimiter is the final piece, empty when the input ends with
			// one, so "a," gives "a" and "".
			items[ii] = new char[end - s];
			System.arraycopy(chars, s, items[ii], 0, items[ii].length);
			ii++;
		}
		else
		{
			ii++;
		}

		return ii;
	}

	public static int splitChars(char[] chars, int start, int end, char delimiter, char[][] items)
	{
		return splitChars(chars, start, end, delimiter, items, items.length);
	}

	private static ObjectList2 splitInto(String from, char delimiter, ObjectList2 into, int maxItems)
	{
		int len = from.length();
		ObjectList2 items = into;
		ObjectList2 list = items;
		int limit = maxItems;
		String str = from;

		if (str == null) return list;
		// The cap is checked against items.size(), so entries already in into count toward it.
		if (limit == 1)
		{
			items.add(str);
			return items;
		}

		limit--;

		int end = len;
		int s = 0;

		int i;
		for (i = 0; i < end; i++)
		{
			if (str.charAt(i) == delimiter)
			{
				items.add(str.substring(s, i));
				s = i + 1;
				if (items.size() == limit)
				{
					items.add(str.substring(s, end));
					return items;
				}
			}
		}

		if (i == end)
		{
			items.add(str.substring(s, end));
		}

		return items;
	}

	public static String[] split(String from, char delimiter, int maxItems)
	{
		// split("a:b:c", ':', 2) gives {"a", "b:c"}.
		ObjectList2 list = splitInto(from, delimiter, new ObjectList(maxItems), maxItems);
		return (String[])list.toArray(new String[list.size()]);
	}

	public static char[][] trimAll(char[][] words, int len)
	{
		// Each of the first len words loses chars that Bytes.isVisible rejects at both ends,
		// getting a shorter copy only when something is cut; a word with no visible char becomes
		// empty.
		for (int i = 0; i < len; i++)
		{
			boolean space = true;
			int j = 0, l = words[i].length;
			while (j < l)
			{
				if (Bytes.isVisible(words[i][j++]))
				{
					--j;
					space = false;
					if (j > 0)
					{
						char[] s = words[i];
						words[i] = new char[s.length - j];
						System.arraycopy(s, j, words[i], 0, words[i].length);
					}
					break;
				}
			}
			if (space)
			{
				words[i] = new char[0];
				continue;
			}
			else
			{
				space = true;
			}

			int k = words[i].length;
			l = k - 1;

			while (--k >= 0)
			{
				if (Bytes.isVisible(words[i][k]))
				{
					space = false;
					if (k < l)
					{
						char[] s = words[i];
						words[i] = new char[k + 1];
						System.arraycopy(s, 0, words[i], 0, words[i].length);
					}
					break;
				}
			}

			if (space)
			{
				words[i] = new char[0];
				continue;
			}
		}
		return words;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any throwable leaves unchecked; the RuntimeException return
		// type only lets callers write throw in front of the call, and the method never returns.
		throw (T)thrown;
	}

}
