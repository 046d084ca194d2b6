/*
 * Flood-fills a surface breadth-first from one cell over all eight neighbours, storing the given
 * value for each reached cell in a map from row to column table.
 */
package lib;

final class FloodFill
{
	static final Object TRUE_MARKER = Boolean.TRUE;
	private static synchronized void setCell(ObjectMap b, int v, int w, Object p)
	{
		// Rows are keyed by y and columns by x; a row's table is created on first use.
		Integer y = w, x = v;
		BucketTable t;
		if((t = (BucketTable) b.get(y)) == null)
		{
			t = new BucketTable(3, 32);
			b.put(y, t);
		}
		t.put(x, p);
	}
	static ObjectMap fill(ObjectMap map,
		Surface b, int x, int y,
		Object b0)
	{
		Deque2 a2 = new QueueStore();
		Measurable o;
		int x0, y0, h, w, x1, y1, xMin, xMax, yMin, yMax;
		if(b.contains(x, y))
		{
			a2.add(new Point2(x, y));
			// Each cell goes through resize before it is queued; the queue only drains if contains
			// then rejects cells already handled.
			b.resize(x, y);
			w = b.getValue();
			h = b.getStep();
			while((o = (Measurable)a2.poll()) != null)
			{
				x0 = o.getMinimum();
				y0 = o.getMaximum();
				setCell(map,x0,y0,b0);
				// visit the 3x3 neighbourhood, clamped to the surface
				xMin = x0 - 1;
				xMax = x0 + 1;
				yMin = y0 - 1;
				yMax = y0 + 1;
				if(yMin < 0)
					yMin = 0;
				if(yMax >= h)
					yMax = h - 1;
				if(xMin < 0)
					xMin = 0;
				if(xMax >= w)
					xMax = w - 1;
				for(y1 = yMin; y1 <= yMax; ++y1)
				{
					for(x1 = xMin; x1 <= xMax; ++x1)
					{
						if(b.contains(x1, y1))
						{
							b.resize(x1, y1);
							a2.add(new Point2(x1, y1));
						}
					}
				}
			}
		}
		return map;
	}
}
