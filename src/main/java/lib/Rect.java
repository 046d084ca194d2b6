/*
 * Mutable integer rectangle given by an x/y origin and a width/height; every multi-field setter
 * goes through setX, setY, setWidth and setHeight, and the edge getters derive exclusive right and
 * bottom edges from origin plus size.
 */
package lib;

public class Rect implements Bounded
{

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect()
	{
	}

	public Rect(int x, int y, int width, int height)
	{
		setBounds(x, y, width, height);
	}

	@Override
	public boolean equals(Object another)
	{
		if (another instanceof Rect)
		{
			Rect other = (Rect)another;
			return (
				(this.x == other.x)
					&& (this.y == other.y)
					&& (this.width == other.width)
					&& (this.height == other.height)
			);
		}
		return false;
	}

	public final Rect copy()
	{
		return new Rect(x, y, width, height);
	}

	public final Rect setSize(int width, int height)
	{
		setWidth(width);
		setHeight(height);
		return this;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(':');
		// The Bounded getters here return x, y, width and height in that order, so a rectangle at
		// 1,2 of size 3x4 prints as Rect:1,2,3,4.
		sb.append(getMinimum());
		sb.append(',');
		sb.append(getMaximum());
		sb.append(',');
		sb.append(getValue());
		sb.append(',');
		sb.append(getStep());
		return sb.toString();
	}

	public final Rect translate(int x, int y)
	{
		// The arguments are deltas added to the current position, unlike setLocation which assigns
		// them.
		this.setX(this.x + x);
		this.setY(this.y + y);
		return this;
	}

	public final Rect setLocation(int x, int y)
	{
		this.setX(x);
		this.setY(y);
		return this;
	}

	public final Rect setBounds(int x, int y, int width, int height)
	{
		this.setX(x);
		this.setY(y);
		this.setWidth(width);
		this.setHeight(height);
		return this;
	}

	public final Rect setBounds(Number x, Number y, Number width, Number height)
	{
		// Each Number is truncated through intValue.
		return setBounds(x.intValue(), y.intValue(), width.intValue(), height.intValue());
	}

	public final Rect setBounds(Rect other)
	{
		return setBounds(other.x, other.y, other.width, other.height);
	}

	public final Rect clear()
	{
		return setBounds(0, 0, 0, 0);
	}

	@Override
	public final int getMinimum()
	{
		return this.x;
	}

	public Rect setX(int x)
	{
		this.x = x;
		return this;
	}

	@Override
	public final int getMaximum()
	{
		return this.y;
	}

	public Rect setY(int y)
	{
		this.y = y;
		return this;
	}

	@Override
	public final int getValue()
	{
		return this.width;
	}

	public Rect setWidth(int width)
	{
		this.width = width;
		return this;
	}

	@Override
	public final int getStep()
	{
		return this.height;
	}

	public Rect setHeight(int height)
	{
		this.height = height;
		return this;
	}

	public int getRight()
	{
		return x + width;
	}

	public int getRightInclusive()
	{
		// Last covered column: for x=2 and width=3 the right edge is 5 and this returns 4.
		return getRight() - 1;
	}

	public int getBottom()
	{
		return y + height;
	}

	public int getBottomInclusive()
	{
		return getBottom() - 1;
	}

	/**
	 * Compares exclusive edges, so a rectangle flush against this one's right or bottom edge still
	 * counts as contained, and equal rectangles contain each other.
	 */
	final boolean contains(Rect another)
	{
		int t = another.x;
		int u = another.y;
		int v = another.getRight();
		int w = another.getBottom();
		return ((t >= this.x) && (u >= this.y) && (v <= getRight()) && (w <= getBottom()));
	}
}
