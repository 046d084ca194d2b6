package lib;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Map;

/**
 * Static helpers that read and write JSON text for JsonObject and JsonArray.
 */
class JsonCodec
{
	/**
	 * Skips any '/' comments ahead of the next token, then consumes that token and returns it.
	 */
	static int peekSkippingComments(CharArrayReader reader)
	{
		int peek;
		// Loops because several comments may follow one another, each with whitespace after it.
		while ((peek = reader.peek()) == '/')
		{
			skipComment(reader);
			skipWhitespace(reader);
		}
		reader.read();
		return peek;
	}
	
	private static Writer writeString(String text, Writer writer) throws IOException
	{
		if (StringUtils.isEmpty(text))
		{
			writer.write("\"\"");
			return writer;
		}
		writer.write('"');
		for (char ch : text.toCharArray())
		{
			switch (ch)
			{
			case '"':
			case '\\':
				writer.write('\\');
				writer.write(ch);
				break;
			case '\n':
				writer.write("\\n");
				break;
			case '\t':
				writer.write("\\t");
				break;
			case '\b':
				writer.write("\\b");
				break;
			case '\f':
				writer.write("\\f");
				break;
			case '\r':
				writer.write("\\r");
				break;
			default:
				if (ch < ' ' || (ch >= 0x7f && ch < 0xa0) || (ch >= 0x2000 && ch < 0x2100))
				{
					writer.write("\\u");
					String hex = Bytes.toHex(ch);
					// Left-pads the hex digits with zeros to exactly four digits.
					writer.write("0000", 0, 4 - hex.length());
					writer.write(hex);
					break;
				}
				writer.write(ch);
				break;
			}
		}
		writer.write('"');
		return writer;
	}
	
	/**
	 * Writes any supported value as JSON. Unrecognised types are written as the quoted text of
	 * String.valueOf.
	 */
	static Writer writeValue(Object value, Writer writer, boolean pretty, int indents) throws IOException
	{
		for (;;)
		{
			if (value == null)
			{
				writer.write("null");
			}
			else if (value instanceof JsonObject)
			{
				((JsonObject) value).writeTo(writer, pretty, indents);
			}
			else if (value instanceof JsonArray)
			{
				((JsonArray) value).writeTo(writer, pretty, indents);
			}
			else if (value instanceof ObjectMap)
			{
				new JsonObject().merge((ObjectMap) value).writeTo(writer, pretty, indents);
			}
			else if (value instanceof Map)
			{
				// A plain Map is converted and sent through the type checks again, rather than
				// being written here.
				value = new FlexMap().putAllMap((Map) value);
				continue;
			}
			else if (value instanceof Traversable)
			{
				JsonArray array = new JsonArray();
				array.store.addAll((Traversable) value);
				array.writeTo(writer, pretty, indents);
			}
			else if (value instanceof Iterable)
			{
				JsonArray array = new JsonArray();
				for (Object element : (Iterable) value)
				{
					array.add(element);
				}
				array.writeTo(writer, pretty, indents);
			}
			else if (value instanceof Boolean)
			{
				writer.write(String.valueOf(value));
			}
			else if (value instanceof Number)
			{
				// JSON has no literal for NaN or infinity, so such values are rejected instead of
				// being written as unparsable text.
				if (value instanceof Float)
				{
					if (Float.isInfinite((Float) value) || Float.isNaN((Float) value))
					{
						throw new IllegalArgumentException("unsupport float value");
					}
				}
				else if (value instanceof Double)
				{
					if (Double.isInfinite((Double) value) || Double.isNaN((Double) value))
					{
						throw new IllegalArgumentException("unsupport double value");
					}
				}
				writer.write(String.valueOf(value));
			}
			else if (value.getClass().isArray())
			{
				new JsonArray().fill(value, Array.getLength(value)).writeTo(writer, pretty, indents);
			}
			else if (value instanceof TripleEntry)
			{
				ObjectList list = new ObjectList();
				((TripleEntry) value).appendTo(list);
				new JsonArray(list).writeTo(writer, pretty, indents);
			}
			else if (value instanceof KeyValue)
			{
				KeyValue map = (KeyValue) value;
				new JsonObject().set(String.valueOf(map.key), map.value).writeTo(writer, pretty, indents);
			}
			else
			{
				writeString(String.valueOf(value), writer);
			}
			break;
		}
		return writer;
	}
	
	/**
	 * Skips control characters, spaces, the byte order mark 0xfeff and anything above 0xfffe.
	 */
	static void skipWhitespace(CharArrayReader reader)
	{
		int peek;
		while ((peek = reader.peek()) >= 0)
		{
			if (peek <= ' ' || peek == 0xfeff || (peek > 0xfffe))
			{
				reader.read();
			}
			else
			{
				break;
			}
		}
	}
	
	static void skipComment(CharArrayReader reader)
	{
		// The caller has only peeked the '/', so it is consumed here. An unterminated comment
		// throws.
		reader.read(); // '/'
		switch (reader.read())
		{
		case '*':
			if (reader.indexOf('/') < 0)
			{
				throw new IllegalArgumentException();
			}
			break;
		case '/':
			if (reader.indexOf('\n') < 0)
			{
				throw new IllegalArgumentException();
			}
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The first letter was already consumed by the caller's switch, so only the rest is matched.
	 */
	private static void expectLiteral(CharArrayReader reader, String literal)
	{
		final int length = literal.length();
		for (int i = 0; i < length; ++i)
		{
			if (reader.read() != literal.charAt(i))
			{
				throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * Reads one value after optional whitespace. Numbers are handled here, and quoted strings,
	 * arrays and objects are read whole into jsonValue.
	 */
	static Object readValue(CharArrayReader reader, CharBuffer jsonValue, char[] hex, JsonObject object, boolean ignoreCase)
	{
		skipWhitespace(reader);
		jsonValue.setLength(0);
		int ch;
		// A leading '+' is accepted, as well as '-' and digits.
		if (((ch = reader.peek()) >= '0' && ch <= '9') || ch == '-' || ch == '+')
		{
			boolean hex16 = false;
			boolean float64 = false;
			while ((ch = reader.peek()) >= 0)
			{
				if (ch >= '0' && ch <= '9' || ch == '+' || ch == '-' || ch == 'e' || ch == 'E')
				{
					jsonValue.appendRepeat((char) reader.read(), 1);
				}
				else if (hex16 && (ch >= 'a' && ch <= 'f' || ch >= 'A' && ch <= 'F'))
				{
					jsonValue.appendRepeat((char) reader.read(), 1);
				}
				else if (ch == '.')
				{
					assert !float64;
					float64 = true;
					reader.read();
					jsonValue.append('.');
				}
				else if (ch == 'x' || ch == 'X')
				{
					// The 'x' only switches the radix and is not kept. For "0x1e" the buffer holds
					// "01e", which parses to 30.
					assert !hex16;
					hex16 = true;
					reader.read();
				}
				else
				{
					break;
				}
			}
			// Hex input is excluded because 'e' is then a digit. Otherwise "1e3" gives the Double
			// 1000.0.
			if (float64 || !hex16 && jsonValue.toString().toLowerCase().indexOf('e') >= 0)
			{
				return Double.parseDouble(jsonValue.toString());
			}
			final long number = Long.parseLong(jsonValue.toString(), hex16 ? 16 : 10);
			// Values that fit in an int come back as Integer, others as Long; for example
			// 3000000000 comes back as a Long.
			if (MathUtils.inRange(number, Integer.MIN_VALUE, Integer.MAX_VALUE))
			{
				return (int) number;
			}
			return number;
		}
		reader.read();
		switch (ch)
		{
		case '"':
		case '\'':
			// read double/single quoted string.
			if (StringUtils.readQuoted(reader, ch, ch, jsonValue, hex, false, true) == null)
			{
				throw new IllegalArgumentException();
			}
			return jsonValue.toString();
		case '[':
			if (StringUtils.readQuoted(reader, '[', ']', jsonValue, hex, true, false) == null)
			{
				throw new IllegalArgumentException();
			}
			return new JsonArray(object, jsonValue);
		case 'f':
			expectLiteral(reader, "alse");
			return Boolean.FALSE;
		case 'n':
			expectLiteral(reader, "ull");
			return null;
		case 't':
			expectLiteral(reader, "rue");
			return Boolean.TRUE;
		case '{':
			if (StringUtils.readQuoted(reader, '{', '}', jsonValue, hex, true, false) == null)
			{
				throw new IllegalArgumentException();
			}
			if (ignoreCase)
			{
				// The nested object is built on the store from copyStore(false). With ignoreCase
				// set it is a LenientJsonObject.
				return new LenientJsonObject(object.copyStore(false)).parseFrom(new CharArrayReader(jsonValue));
			}
			return new JsonObject(object.copyStore(false)).parseFrom(new CharArrayReader(jsonValue));
		default:
			throw new IllegalArgumentException(String.valueOf(ch));
		}
	}
}
