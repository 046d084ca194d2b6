package lib;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Simple JSON object.
 */
public class JsonObject implements ObjectMap
{
	/**
	 * Constructs a JSON object from another map object.
	 * 
	 * @param src the source map to copy values from
	 * @return new JSON object
	 */
	public static JsonObject copyOf(ObjectMap src)
	{
		// Keys are converted with String.valueOf, so non-string keys become their text form.
		ObjectMap copy = new FlexMap(4);
		for (Object key : src.elements())
		{
			copy.put(String.valueOf(key), src.get(key));
		}
		return new JsonObject(copy);
	}
	
	/**
	 * Gets the coerced value at the specified key.
	 * 
	 * @param parent the object to save the coercion back to
	 * @param key the key
	 * @param value the value
	 * @param valueType the desired value type
	 * @param defaultValue the default value to use if the value is absent
	 * @param saveCoercion {@code true} if save the coercion back to the parent if value's type does not match
	 * @return the coerced value
	 */
	public static Object coerce(JsonObject parent, String key, Object value, Class valueType, Object defaultValue, boolean saveCoercion)
	{
		// An absent value gives the default, or, without a default, what Bytes.convert makes of
		// null for valueType.
		if (value == null)
		{
			if (defaultValue == null)
			{
				return Bytes.convert(null, valueType, 0.0, null);
			}
			return defaultValue;
		}
		// Without an explicit type, the default value's class decides the target type.
		if (valueType == null && defaultValue != null)
		{
			valueType = defaultValue.getClass();
		}
		Object coerced = Bytes.convert(value, valueType, 0.0, null);
		// Writes back only when conversion changed the class. A null result removes the key,
		// because putValue drops null values.
		if (saveCoercion)
		{
			if (coerced == null)
			{
				parent.putValue(key, null);
			}
			else
			{
				if (value.getClass() != coerced.getClass())
				{
					parent.putValue(key, coerced);
				}
			}
		}
		return coerced;
	}
	
	final ObjectMap store;
	
	/**
	 * Creates a new empty JSON object associated to the specified map object.
	 * 
	 * @param store the map object that manages map values
	 */
	public JsonObject(ObjectMap store)
	{
		// A null store selects a HashedMap keyed by StringHasher, which usesDefaultStore checks
		// for.
		if (store == null)
		{
			this.store = new HashedMap(new StringHasher());
		}
		else
		{
			this.store = store;
		}
	}
	
	/**
	 * Constructs a JSON object using default hash-map object.
	 */
	public JsonObject()
	{
		this((ObjectMap) null);
	}
	
	/**
	 * Constructs a JSON object from reader.
	 * 
	 * @param reader the reader to read from
	 */
	private JsonObject(CharArrayReader reader)
	{
		this();
		parseFrom(reader);
	}
	
	/**
	 * Constructs a JSON object from JSON string.
	 * 
	 * @param jsonText the JSON text to create with
	 */
	public JsonObject(String jsonText)
	{
		this(new CharArrayReader(jsonText));
	}
	
	/**
	 * Constructs a JSON object from reader.
	 * 
	 * @param reader the reader to read JSON from
	 */
	public JsonObject(Reader reader)
	{
		this();
		readFrom(reader);
	}
	
	/**
	 * Returns {@code true} if this JSON object is using default hash-map that uses {@code StringHasher} for its hasher object.
	 */
	protected boolean usesDefaultStore()
	{
		if (store instanceof HashedMap)
		{
			// Compares the exact class, so a subclass of StringHasher does not count as the
			// default.
			if (((HashedMap) store).hasher.getClass() == StringHasher.class)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Duplicates this JSON object owned map.
	 * 
	 * @param readOnly {@code true} if is read only
	 * @return the duplicated map object
	 */
	protected final ObjectMap copyStore(boolean readOnly)
	{
		return store.setReadOnly(readOnly);
	}
	
	/**
	 * Constructs a duplicated JSON object.
	 * 
	 * @param readOnly {@code true} if is read only
	 * @return new JSON object using duplicated map object
	 */
	public JsonObject copy(boolean readOnly)
	{
		return new JsonObject(copyStore(readOnly));
	}
	
	@Override
	public final JsonObject copy()
	{
		store.copy();
		return this;
	}
	
	public final boolean has(String key)
	{
		return store.containsKey(key);
	}
	
	@Override
	public final Iterable elements()
	{
		return store.elements();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof JsonObject)
		{
			return store.equals(((JsonObject) o).store);
		}
		return false;
	}
	
	/**
	 * A null key throws. A null value removes the key, so a JSON null is never stored and set(key,
	 * null) deletes the entry.
	 */
	private Object putValue(String key, Object value)
	{
		if (key == null)
		{
			throw new IllegalArgumentException(key);
		}
		if (value == null)
		{
			return store.remove(key);
		}
		return store.putValue(key, value);
	}
	
	public JsonObject set(String key, Object value)
	{
		putValue(key, value);
		return this;
	}
	
	/**
	 * Sets all values of a specified map object in this object. The specified map object will not be modified.
	 * 
	 * @param map the source map to copy values from
	 * @return this object itself
	 */
	public final JsonObject merge(ObjectMap map)
	{
		// Grid and IntList are walked by position. Every key goes through String.valueOf, and null
		// values remove their key.
		if (map instanceof Grid)
		{
			Grid grid = (Grid) map;
			int columns = grid.columnCount();
			for (int column = 0; column < columns; ++column)
			{
				int rows = grid.rowOf(column);
				for (int row = 0; row < rows; ++row)
				{
					putValue(String.valueOf(grid.get(column, row)), grid.cell(column, row));
				}
			}
		}
		else if (map instanceof IntList)
		{
			IntList pool = (IntList) map;
			int size = pool.size();
			for (int index = 0; index < size; ++index)
			{
				putValue(String.valueOf(pool.keyAt(index)), pool.valueAt(index));
			}
		}
		else
		{
			for (Object key : map.elements())
			{
				putValue(String.valueOf(key), map.get(key));
			}
		}
		return this;
	}
	
	/**
	 * Deep merge. Nested objects merge recursively, arrays on both sides have diff's elements
	 * appended, and any other value is replaced by diff's.
	 */
	public final JsonObject mergeObject(JsonObject diff)
	{
		// An empty object takes diff's entries through one putAll instead of the per-key walk.
		if (isEmpty())
		{
			store.putAll(diff.store);
			return this;
		}
		for (String key : (Iterable<String>) diff.elements())
		{
			Object value = get(key);
			Object newValue = diff.get(key);
			if (value == null)
			{
				set(key, newValue);
			}
			else if (value instanceof JsonObject && newValue instanceof JsonObject)
			{
				((JsonObject) value).mergeObject((JsonObject) newValue);
			}
			else if (value instanceof JsonArray && newValue instanceof JsonArray)
			{
				((JsonArray) value).addAll((JsonArray) newValue);
			}
			else
			{
				set(key, newValue);
			}
		}
		return this;
	}
	
	/**
	 * Puts all values mapped from the specified map to this map object.
	 * 
	 * @param src the source map to copy values from
	 * @return this map object that manages the specified source map
	 */
	@Override
	public final ObjectMap putAll(ObjectMap src)
	{
		return merge(src);
	}
	
	/**
	 * Puts all values from the specified map to this map object.
	 * 
	 * @param src the source map to put values of
	 * @return this map object that manages the specified source map
	 */
	@Override
	public final ObjectMap putAllMap(Map src)
	{
		// Every key is cast to String, so a map with non-string keys throws ClassCastException.
		for (Map.Entry entry : (Set<Map.Entry>) src.entrySet())
		{
			putValue((String) entry.getKey(), entry.getValue());
		}
		return this;
	}
	
	public final Object get(String key)
	{
		return store.get(key);
	}
	
	/**
	 * Gets the coerced value at the specified key.
	 * 
	 * @param key the key
	 * @param valueType the desired value type
	 * @param defaultValue the default value to use if the value is absent
	 * @param saveCoercion {@code true} if save the coercion back to the parent if value's type does not match
	 * @return the coerced value
	 */
	public final Object getAs(String key, Class valueType, Object defaultValue, boolean saveCoercion)
	{
		return coerce(this, key, get(key), valueType, defaultValue, saveCoercion);
	}
	
	/**
	 * Gets the type converted value of specified key. For example:
	 * <code>{@link #getOrDefault(String, Object) getOrDefault}(key, defaultValue).getClass() == defaultValue.getClass()</code>.
	 * 
	 * @param key the key
	 * @param defaultValue the default value to use if the key is absent
	 * @return the type converted value
	 */
	public final Object getOrDefault(String key, Object defaultValue)
	{
		return getAs(key, null, defaultValue, false);
	}
	
	/**
	 * Gets the type converted value of specified key.
	 * 
	 * @param key the key
	 * @param valueType the desired value type
	 * @return the type converted value
	 * @see #getOrDefault(String, Object)
	 */
	public final Object getTyped(String key, Class valueType)
	{
		return getAs(key, valueType, null, false);
	}
	
	/**
	 * Removes the value of specified key from this JSON object.
	 * 
	 * @param key the key
	 * @return the value if the key is found; {@code null} if the key is not found
	 */
	public final Object remove(String key)
	{
		return store.remove(key);
	}
	
	/**
	 * Returns {@code true} if this JSON object is empty.
	 * 
	 * @return {@code true} if it is empty
	 */
	@Override
	public final boolean isEmpty()
	{
		return store.isEmpty();
	}
	
	/**
	 * Returns the number of key-values in this object.
	 * 
	 * @return the number of key-values
	 */
	@Override
	public final int size()
	{
		return store.size();
	}
	
	/**
	 * Writes the JSON string of this object.
	 * 
	 * @param writer the writer to write to
	 * @param pretty whether to write pretty string
	 * @param indents the initial number of tab indentations
	 * @return the writer
	 * @throws IOException if an I/O error occurs
	 */
	public final Writer writeTo(Writer writer, boolean pretty, int indents) throws IOException
	{
		// The entries sit one tab level deeper than the braces. With indents of -1 (as toString
		// uses), TABS is 0 and no tabs are written.
		final int TABS = indents + 1;
		final String tabs = StringUtils.repeat('\t', TABS);
		writer.write('{');
		if (pretty)
		{
			writer.write("\r\n");
		}
		if (store instanceof IntList)
		{
			IntList hashMap = (IntList) store;
			int lastOffset;
			// lastOffset is size - 1, so there is no comma after the last entry.
			final int size = lastOffset = hashMap.size();
			--lastOffset;
			for (int offset = 0; offset < size; ++offset)
			{
				if (TABS > 0)
				{
					writer.write(tabs);
				}
				JsonCodec.writeValue(hashMap.keyAt(offset), writer, pretty, TABS);
				writer.write(':');
				JsonCodec.writeValue(hashMap.valueAt(offset), writer, pretty, TABS);
				if (offset < lastOffset)
				{
					writer.write(',');
				}
				if (pretty)
				{
					writer.write("\r\n");
				}
			}
		}
		else if (store instanceof SortedMap)
		{
			for (Iterator iterator = ((SortedMap) store).keys().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				if (TABS > 0)
				{
					writer.write(tabs);
				}
				JsonCodec.writeValue(entry.getKey(), writer, pretty, TABS);
				writer.write(':');
				JsonCodec.writeValue(entry.getValue(), writer, pretty, TABS);
				if (iterator.hasNext())
				{
					writer.write(',');
				}
				if (pretty)
				{
					writer.write("\r\n");
				}
			}
		}
		else
		{
			for (Iterator iterator = store.elements().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				if (TABS > 0)
				{
					writer.write(tabs);
				}
				JsonCodec.writeValue(key, writer, pretty, TABS);
				writer.write(':');
				JsonCodec.writeValue(store.get(key), writer, pretty, TABS);
				if (iterator.hasNext())
				{
					writer.write(',');
				}
				if (pretty)
				{
					writer.write("\r\n");
				}
			}
		}
		// The closing brace is indented by the caller's level, reusing a prefix of tabs, which is
		// one tab longer.
		if (indents > 0)
		{
			writer.write(tabs, 0, indents);
		}
		writer.write('}');
		return writer;
	}
	
	/**
	 * Parses a JSON value from the specified reader. This method is for extension.
	 * 
	 * @param reader the reader to parse from
	 * @param jsonValue the reused buffer object to read the JSON value to
	 * @param hex the reused hexadecimal values buffer
	 * @param ignoreCase {@code true} to create nested objects as {@link LenientJsonObject}
	 * @return new object the JSON value represents
	 */
	protected Object parseValue(CharArrayReader reader, CharBuffer jsonValue, char[] hex, boolean ignoreCase)
	{
		return JsonCodec.readValue(reader, jsonValue, hex, this, ignoreCase);
	}
	
	/**
	 * Reads JSON objects from the specified reader.
	 * 
	 * @param reader the reader to read JSON from
	 * @return this JSON object
	 */
	public final JsonObject parseFrom(CharArrayReader reader)
	{
		JsonCodec.skipWhitespace(reader);
		// Consumes the opening '{', after any whitespace and comments.
		if (JsonCodec.peekSkippingComments(reader) != '{')
		{
			throw new IllegalArgumentException();
		}
		final CharBuffer buffer = new CharBuffer();
		final char[] hex = new char[4];
		for (;;)
		{
			JsonCodec.skipWhitespace(reader);
			int ch = reader.peek();
			switch (ch)
			{
			case '/':
				JsonCodec.skipComment(reader);
				continue;
			case '}':
				reader.read();
				return this;
			// Commas are skipped rather than checked, so "{,"a":1,}" parses to one entry.
			case ',':
				reader.read();
				continue;
			}
			// Keys go through the same value reader, so a non-string key fails on this cast.
			final String key = (String) parseValue(reader, buffer, hex, false);
			JsonCodec.skipWhitespace(reader);
			if (reader.read() != ':')
			{
				throw new IllegalArgumentException();
			}
			JsonCodec.skipWhitespace(reader);
			set(key, parseValue(reader, buffer, hex, false));
		}
	}
	
	/**
	 * Reads JSON objects from the specified reader.
	 * 
	 * @param reader the reader to read JSON from
	 * @return this JSON object
	 */
	public final JsonObject readFrom(Reader reader)
	{
		return parseFrom(new PeekableReader(reader));
	}
	
	/**
	 * Returns the JSON string of this object.
	 */
	@Override
	public String toString()
	{
		try
		{
			StringWriter out = new StringWriter();
			// Compact output with no indentation.
			writeTo(out, false, -1);
			out.close();
			return out.toString();
		}
		catch (IOException e)
		{
			return null;
		}
	}
	
	@Override
	public final boolean containsKey(Object key)
	{
		return has((String) key);
	}
	
	@Override
	public final Object get(Object key)
	{
		return get((String) key);
	}
	
	@Override
	public final Object[] keysArray(Object[] out)
	{
		return store.keysArray((String[]) out);
	}
	
	@Override
	public ObjectMap put(Object key, Object value)
	{
		return set((String) key, value);
	}
	
	@Override
	public final Object remove(Object key)
	{
		return remove((String) key);
	}
	
	@Override
	public ObjectMap setReadOnly(boolean readOnly)
	{
		return copy(readOnly);
	}
	
	@Override
	public final Object putValue(Object key, Object value)
	{
		return putValue((String) key, value);
	}
}
