package lib;

/**
 * A region made of rectangles, used as the clip of a {@link Canvas}.
 */
public abstract class ClipRegion
{
	/**The rectangles of the region.*/
	protected final ObjectList2 rects = new ObjectList(8);

	/**Adds a rectangle to the region.*/
	public ClipRegion add(Rect r)
	{
		rects.add(r);
		return this;
	}

	/**Removes all the rectangles.*/
	public ClipRegion clear()
	{
		rects.truncate(0);
		return this;
	}

	public final boolean isEmpty()
	{
		return rects.size() == 0;
	}

	/**Number of rectangles.*/
	public final int size()
	{
		return rects.size();
	}

	/**The rectangle at the index.*/
	public final Rect get(int index)
	{
		return (Rect) rects.get(index);
	}
}
