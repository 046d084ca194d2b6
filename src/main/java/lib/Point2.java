/*
 * Mutable integer pair used as a range, with x as minimum and y as maximum, and as its own
 * comparator. Points equal in both coordinates compare as 0; others order by y, then by x, so
 * (5,1) sorts before (2,3) and (1,3) before (2,3).
 */
package lib;

public final class Point2 implements Measurable, PairComparer
{

	public int x;
	public int y;

	public Point2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Point2()
	{
		this(0, 0);
	}

	@Override
	public final boolean equals(Object another)
	{
		if (another instanceof Point2)
		{
			Point2 other = (Point2)another;
			int t = other.x;
			int u = other.y;
			return (this.x == t && this.y == u);
		}
		return false;
	}

	@Override
	public final int getMinimum()
	{
		return x;
	}

	@Override
	public final int getMaximum()
	{
		return y;
	}

	public final Point2 set(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(':');
		sb.append(getMinimum());
		sb.append(',');
		sb.append(getMaximum());
		return sb.toString();
	}

	@Override
	public final int compare(Object a, Object b)
	{
		// Both arguments must be Point2, or the casts throw ClassCastException.
		Point2 first = (Point2)a;
		Point2 second = (Point2)b;
		Point2 p = first;
		if (first.equals(second)) return 0;
		if (p.y < second.y || (p.y == second.y && p.x < second.x)) return -1;
		return 1;
	}
}
