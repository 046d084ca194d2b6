/*
 * Mutable width and height pair whose mutators change this instance and return it, so calls can be
 * chained; the scaling methods keep the aspect ratio and round the derived side.
 */
package lib;

public class Dimension2
{
	public int width;
	public int height;

	public Dimension2()
	{
		this(0, 0);
	}

	public Dimension2(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object another)
	{
		if (another instanceof Dimension2)
		{
			Dimension2 other = (Dimension2)another;
			int otherWidth = other.width;
			int otherHeight = other.height;
			return ((this.width == otherWidth) && (this.height == otherHeight));
		}
		return false;
	}

	/**
	 * Clamps each side to at least 1, so for example 0 by -5 becomes 1 by 1.
	 */
	public final Dimension2 ensurePositive()
	{
		if (width <= 0) width = 1;
		if (height <= 0) height = 1;
		return this;
	}

	public final Dimension2 set(int width, int height)
	{
		this.width = width;
		this.height = height;
		return this;
	}

	public final Dimension2 scaleToFit(int maxWidth, int maxHeight)
	{
		int pw = this.width;
		int ph = this.height;
		// Whichever side hits its limit first is set to the limit. For example, 200x100 into
		// 100x100 gives 1.0 < 2.0, so the scale is 0.5 and the result is 100x50.
		if (((double)maxWidth / (double)maxHeight < (double)pw / (double)ph))
		{
			double scale; // effective scale factor
			scale = (double)maxWidth / (double)pw;
			this.width = maxWidth;
			this.height = (int)Math.round(scale * (double)ph);
		}
		else
		{
			double scale; // effective scale factor
			scale = (double)maxHeight / (double)ph;
			this.height = maxHeight;
			this.width = (int)Math.round(scale * (double)pw);
		}
		return this;
	}

	public final Dimension2 setWidth(int width)
	{
		// For example, 200x100 with setWidth(100) gives a scale of 2 and a height of 50; width is
		// assigned last because the ratio needs the old value.
		double scale = (double)this.width / (double)width;
		this.height = (int)Math.round((double)this.height / scale);
		this.width = width;
		return this;
	}

	public final Dimension2 setHeight(int height)
	{
		double scale = (double)this.height / (double)height;
		this.width = (int)Math.round((double)this.width / scale);
		this.height = height;
		return this;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(':');
		sb.append(width);
		sb.append(",");
		sb.append(height);
		return sb.toString();
	}
}
