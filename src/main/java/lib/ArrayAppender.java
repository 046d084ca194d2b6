/*
 * Event handler that appends each received value to the array's backing store, ignoring parents
 * index and key.
 */
package lib;

final class ArrayAppender implements EventHandler
{
	private JsonArray array;
	
	ArrayAppender(JsonArray array)
	{
		this.array = array;
	}
	
	@Override
	public final void onEvent(int indexParents, Object key, Object value)
	{
		array.store.add(value);
	}
}
