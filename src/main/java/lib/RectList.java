/*
 * Wraps an item list plus min/max X and Y fields, with the minima starting at Integer.MAX_VALUE;
 * toString appends each item followed by a semicolon.
 */
package lib;

public class RectList
{
	public final ObjectList2 items = new ObjectList();
	public int minX = Integer.MAX_VALUE;
	public int maxX = 0;
	public int minY = Integer.MAX_VALUE;
	public int maxY = 0;

	public final int size()
	{
		return this.items.size();
	}

	@Override
	public String toString()
	{
		CharBuffer buffer = new CharBuffer();
		ObjectList2 list = this.items;
		for (Object item : list.elements())
		{
			buffer.append(item);
			buffer.appendRepeat(';', 1);
		}
		return buffer.toString();
	}
}
