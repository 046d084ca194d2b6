/*
 * Before a rectangle is passed to the superclass add, the inherited rects list is scanned from the
 * last entry back, and the scan stops at the first rectangle that can absorb it.
 */
package lib;

public final class RectMerger extends ClipRegion
{
	@Override
	public final RectMerger add(Rect another)
	{
		ObjectList2 q = this.rects;
		int i = q.size();
		boolean merged = false;
		while (--i >= 0)
		{
			Rect existing = (Rect) q.get(i);
			Rect target = existing;
			Rect added = another;
			boolean merge = false;

			if (target.contains(added))
			{
				merge = true;
			}
			else if (target.y == added.y && target.height == added.height)
			{
				int start = MathUtils.max(target.x, added.x);
				int end = MathUtils.min(target.getRight(), added.getRight());
				// Touching spans also merge because end >= start: x 0..10 plus 10..20 gives x=0,
				// width 20.
				if (end >= start)
				{
					int x = MathUtils.min(target.x, added.x);
					int width = MathUtils.max(target.getRight(), added.getRight()) - x;
					target.setWidth(width);
					target.setX(x);
					merge = true;
				}
			}
			else if (target.x == added.x && target.width == added.width)
			{
				int start = MathUtils.max(target.y, added.y);
				int end = MathUtils.min(target.getBottom(), added.getBottom());
				if (end >= start)
				{
					int y = MathUtils.min(target.y, added.y);
					int height = MathUtils.max(target.getBottom(), added.getBottom()) - y;
					target.setHeight(height);
					target.setY(y);
					merge = true;
				}
			}
			else if (added.contains(target))
			{
				target.setBounds(added);
				merge = true;
			}
			if (merge)
			{
				merged = true;
				break;
			}
		}
		if (!merged)
		{
			return (RectMerger)super.add(another);
		}
		return this;
	}
}
