package lib;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Simple JSON array object.
 */
public class JsonArray implements Traversable
{
	final ObjectList2 store;
	private final JsonObject objectFactory;
	
	private JsonArray(JsonObject objectFactory, ObjectList2 store)
	{
		this.store = store;
		if (objectFactory == null || objectFactory.usesDefaultStore())
		{
			objectFactory = null;
		}
		this.objectFactory = objectFactory;
	}
	
	private JsonArray(JsonObject objectFactory, CharArrayReader reader)
	{
		this(objectFactory, new ObjectList());
		JsonCodec.skipWhitespace(reader);
		if (JsonCodec.peekSkippingComments(reader) != '[')
		{
			throw new IllegalArgumentException();
		}
		final CharBuffer buffer = new CharBuffer();
		final char[] hex = new char[4];
		reader:
		for (;;)
		{
			JsonCodec.skipWhitespace(reader);
			int ch = reader.peek();
			switch (ch)
			{
			case '/':
				JsonCodec.skipComment(reader);
				continue reader;
			case ']':
				break reader;
			case ',':
				reader.read();
				continue reader;
			}
			add(this.objectFactory == null ? JsonCodec.readValue(reader, buffer, hex, new JsonObject(), false) : this.objectFactory.parseValue(reader, buffer, hex, false));
		}
	}
	
	/**
	 * Constructs a {@code JsonArray} object from a JSON array string.
	 * 
	 * @param objectFactory the factory to produce new object by
	 *        {@link JsonObject#parseValue(CharArrayReader, CharBuffer, char[], boolean)}
	 * @param jsonArray the JSON array string
	 */
	public JsonArray(JsonObject objectFactory, CharBuffer jsonArray)
	{
		this(objectFactory, new CharArrayReader(jsonArray));
	}
	
	/**
	 * Constructs a JSON array from an object list.
	 * 
	 * @param list the object list
	 */
	public JsonArray(ObjectList2 list)
	{
		this(null, list);
	}
	
	/**
	 * Constructs a new empty JSON array.
	 */
	public JsonArray()
	{
		this(new ObjectList());
	}
	
	public final JsonArray copy()
	{
		return new JsonArray(objectFactory, store.copy());
	}
	
	public final int indexOf(Object o)
	{
		return store.indexOf(o);
	}
	
	@Override
	public final Iterable elements()
	{
		return store.elements();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof JsonArray)
		{
			return store.equals(((JsonArray) o).store);
		}
		return false;
	}
	
	/**
	 * Appends a value to end of this array.
	 * 
	 * @param value the value to append
	 * @return this array object
	 */
	public final JsonArray add(Object value)
	{
		store.add(value);
		return this;
	}
	
	/**
	 * Inserts a value to beginning of this array.
	 * 
	 * @param value the value to insert
	 * @return this array object
	 */
	public final JsonArray prepend(Object value)
	{
		store.insertAt(0, value);
		return this;
	}
	
	/**
	 * Appends all values from another object to end of this array.
	 * 
	 * @param list the list object to append
	 * @return this array object
	 */
	public final JsonArray addAll(JsonArray list)
	{
		store.addAll(list.store);
		return this;
	}
	
	/**
	 * Fills values from the specified array object to this array.
	 * 
	 * @param array the array object to obtain values from
	 * @param size the size to fill
	 * @return this array object
	 */
	public final JsonArray fill(Object array, int size)
	{
		ArrayUtils2.visitElements(array, 0, size, new ArrayAppender(this));
		return this;
	}
	
	/**
	 * Gets the value of specified index in this array.
	 * 
	 * @param index the index
	 * @return value at specified index
	 */
	public final Object get(int index)
	{
		return store.get(index);
	}
	
	/**
	 * Sets the value of specified index in this array.
	 * 
	 * @param index the index
	 * @param set the value to set
	 * @return the old value
	 */
	public final Object set(int index, Object set)
	{
		return store.set(index, set);
	}
	
	/**
	 * Gets the type converted value of specified index in this array. For example:
	 * <code>{@link #getOrDefault(int, Object) getOrDefault}(index, defaultValue).getClass() == defaultValue.getClass()</code>.
	 * <p>
	 * If {@code defaultValue == null}, the value will be coerced to {@code String}.
	 * 
	 * @param index the index
	 * @param defaultValue the default value to use if the specified index is absent
	 * @return the type converted value
	 */
	public final Object getOrDefault(int index, Object defaultValue)
	{
		if (defaultValue == null)
		{
			return getAs(index, String.class, defaultValue);
		}
		return getAs(index, defaultValue.getClass(), defaultValue);
	}
	
	/**
	 * Gets the type converted value of specified index in this array.
	 * 
	 * @param index the index
	 * @param valueType the destination value type to coerce to if the specified index is present
	 * @param defaultValue the default value to use if the specified index is absent
	 * @return the type converted value
	 */
	public final Object getAs(int index, Class valueType, Object defaultValue)
	{
		Object value;
		if ((value = get(index)) == null)
		{
			return defaultValue;
		}
		if (value instanceof String && ((String) value).length() == 0)
		{
			return defaultValue;
		}
		if (defaultValue != null)
		{
			valueType = defaultValue.getClass();
		}
		return Bytes.convert(value, valueType, 0.0, null);
	}
	
	/**
	 * Removes the value at specified index from this list.
	 * 
	 * @param index the index
	 * @return the old value
	 */
	public final Object remove(int index)
	{
		return store.removeAt(index);
	}
	
	/**
	 * Returns {@code true} if this array is empty.
	 * 
	 * @return {@code true} if it is empty
	 */
	public final boolean isEmpty()
	{
		return store.isEmpty();
	}
	
	/**
	 * Returns the number of values in this array.
	 * 
	 * @return the number of values
	 */
	public final int size()
	{
		return store.size();
	}
	
	/**
	 * Writes the JSON string of this array.
	 * 
	 * @param writer the writer to write to
	 * @param pretty whether to write pretty string
	 * @param indents the initial number of tab indentations
	 * @return the writer
	 * @throws IOException if an I/O error occurs
	 */
	public final Writer writeTo(Writer writer, boolean pretty, int indents) throws IOException
	{
		final int TABS = indents + 1;
		final String tabs = StringUtils.repeat('\t', TABS);
		writer.write('[');
		if (!isEmpty())
		{
			JsonCodec.writeValue(get(0), writer, pretty, TABS);
			final int size = size();
			int count = 0;
			for (int i = 1; i < size; ++i)
			{
				writer.write(',');
				if (pretty && ++count > 15)
				{
					count = 0;
					writer.write("\r\n");
					if (TABS > 0)
					{
						writer.write(tabs);
					}
				}
				JsonCodec.writeValue(get(i), writer, pretty, TABS);
			}
		}
		writer.write(']');
		return writer;
	}
	
	/**
	 * Returns the JSON string of this array object.
	 */
	@Override
	public String toString()
	{
		try
		{
			StringWriter out = new StringWriter();
			writeTo(out, false, -1);
			return out.toString();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
