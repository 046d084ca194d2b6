/*
 * Growable text buffer: the public chars array holds the text in its first length slots, and the
 * rest is spare room. Each append reserves space first, through ensureCapacity or insertChars, and
 * either may replace chars with a larger array that leaves at least growth free slots past the old
 * length, so a caller holding chars must read it again after appending.
 */
package lib;

public final class CharBuffer
{
	public char[] chars;
	public int length = 0;
	/**
	 * The one-argument constructor uses its size for both the capacity and this, so new
	 * CharBuffer() starts with 256 of each.
	 */
	private final int growth;

	public CharBuffer()
	{
		this(256);
	}

	public CharBuffer(int len)
	{
		this(new char[len], 0, len);
	}

	public CharBuffer(char[] chars, int length, int growth)
	{
		this.chars = chars;
		this.length = length;
		this.growth = growth;
	}

	public final CharBuffer appendRepeat(char value, int count)
	{
		ensureCapacity(count);
		int len = count; 
		while (--len >= 0)
		{
			this.chars[this.length++] = value;
		}
		return this;
	}

	public final CharBuffer append(char value)
	{
		return this.appendRepeat(value, 1);
	}

	private CharBuffer insertChars(char[] source, int srcOff, int count, int off)
	{
		if (count == 0) return this;

		int len = this.length;
		if (off > len)
		{
			throw new IllegalArgumentException(String.valueOf(off));
		}
		int newlen = len + count;
		int end = off + count;

		// When the array already fits newlen, the tail moves right first, or copying source would
		// overwrite it; moving chars.length - end slots carries every used char, since end +
		// (length - off) equals newlen.
		if (this.chars.length >= newlen)
		{
			// copy right side of string out of the way
			System.arraycopy(this.chars, off, this.chars, end, this.chars.length - end);
			System.arraycopy(source, srcOff, this.chars, off, count);
		}
		else
		{
			// Otherwise three copies fill a new array of max(newlen, length + growth): with length
			// 5, count 3, off 5 and growth 256 it has 261 slots, and the source lands at 5 to 7.
			char[] oldrr = this.chars;
			this.chars = new char[MathUtils.max(newlen, len + growth)];
			System.arraycopy(oldrr, 0, this.chars, 0, off); /* original left portion */
			System.arraycopy(source, srcOff, this.chars, off, count); /* inserted string */
			System.arraycopy(oldrr, off, this.chars, end, len - off); /* original right portion */
		}

		this.length += count;
		return this;
	}

	public final CharBuffer append(byte value)
	{
		return this.append(Byte.toString(value));
	}

	public final CharBuffer append(int value)
	{
		return this.append(Integer.toString(value));
	}

	public final CharBuffer append(long value)
	{
		return this.append(Long.toString(value));
	}

	private CharBuffer appendPrefix(String o, int len)
	{
		if (o == null)
		{
			return this.append("null");
		}
		else if (len > 0)
		{
			this.ensureCapacity(len);
			o.getChars(0, len, this.chars, this.length);
			this.length += len;
		}
		return this;
	}

	public final CharBuffer append(String o)
	{
		if (o == null) o = "null";
		return appendPrefix(o, o.length());
	}

	public final CharBuffer appendAll(String... strings)
	{
		for (String str : strings)
		{
			this.append(str);
		}
		return this;
	}

	public final CharBuffer append(Object o)
	{
		return this.append(String.valueOf(o));
	}

	public final CharBuffer append(char[] chars)
	{
		return insertChars(chars, 0, chars.length, this.length);
	}

	public final CharBuffer append(char[] chars, int off, int len)
	{
		return insertChars(chars, off, len, this.length);
	}

	// NOTE: not deleteRange
	public final CharBuffer deleteAt(int i)
	{
		int n = this.length - i - 1;
		System.arraycopy(this.chars, i + 1, this.chars, i, n);
		this.length -= 1;
		return this;
	}

	private boolean matchesAt(char[] chars, int charsLen, int off)
	{
		return ArrayUtils2.mismatchChars(chars, 0, charsLen, this.chars, off) == 0;
	}

	public final boolean endsWith(char[] chars, int charsLen)
	{
		return matchesAt(chars, charsLen, this.length);
	}

	public final CharBuffer setLength(int len)
	{
		this.ensureCapacity(len);
		this.length = len;
		return this;
	}

	public final CharBuffer ensureCapacity(int len)
	{
		// len counts extra chars wanted past length, not a total: with length 10, a 12-slot array,
		// growth 256 and len 5, the new array has 10 + 256 = 266 slots, and every old slot is
		// copied.
		int z = this.length;
		if (this.chars.length < (z + len))
		{
			char[] prev = this.chars;
			this.chars = new char[z + MathUtils.max(len, this.growth)];
			System.arraycopy(prev, 0, this.chars, 0, prev.length);
		}
		return this;
	}
	
	public final boolean isEmpty()
	{
		return this.length == 0;
	}

	public final CharBuffer trimTrailing(int off, int i)
	{
		// Walks back from i - 1 to off and cuts just after the last char Bytes.isVisible accepts,
		// or at off if none is found; "ab  " with off 0 and i 4 ends with length 2.
		while (--i >= off)
		{
			char ch = this.chars[i];
			if (Bytes.isVisible(ch))
			{
				this.setLength(i + 1);
				return this;
			}
		}
		this.setLength(off);
		return this;
	}

	public final CharBuffer trim()
	{
		return this.trimTrailing(0, length);
	}

	public final char[] copyChars(char[] dst, int off, int len)
	{
		System.arraycopy(this.chars, off, dst, 0, len);
		return dst;
	}

	public final String toStringUpTo(int len)
	{
		return new String(this.chars, 0, len);
	}

	@Override
	public final String toString()
	{
		return this.toStringUpTo(this.length);
	}
}
