/*
 * JSON object that lowercases every key passed to put or set, and parses values with ignoreCase
 * forced to true. Copies and read-only views stay lenient because copy builds another
 * LenientJsonObject.
 */
package lib;

public final class LenientJsonObject extends JsonObject
{
	public LenientJsonObject()
	{
	}
	
	public LenientJsonObject(ObjectMap store)
	{
		super(store);
	}
	
	@Override
	protected final boolean usesDefaultStore()
	{
		return false;
	}
	
	@Override
	public final JsonObject copy(boolean readOnly)
	{
		return new LenientJsonObject(copyStore(readOnly));
	}
	
	@Override
	protected final Object parseValue(CharArrayReader reader, CharBuffer jsonValue, char[] hex, boolean ignoreCase)
	{
		return super.parseValue(reader, jsonValue, hex, true);
	}
	
	/**
	 * Both put and set funnel through here, so a key is lowercased whichever method the caller
	 * uses.
	 */
	private LenientJsonObject putKey(String key, Object value)
	{
		return (LenientJsonObject) super.set(StringUtils.toLowerCaseOrNull(key), value);
	}
	
	@Override
	public final ObjectMap put(Object key, Object value)
	{
		return putKey((String) key, value);
	}
	
	@Override
	public final JsonObject set(String key, Object value)
	{
		return putKey(key, value);
	}
	
	/**
	 * Returns a new copy rather than changing this instance, so callers must use the returned map.
	 */
	@Override
	public final ObjectMap setReadOnly(boolean readOnly)
	{
		return copy(readOnly);
	}
}
