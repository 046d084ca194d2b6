package lib;

import java.lang.reflect.Field;

public class GridCellEditor extends WeightedGridBase
{
	public GridCellEditor()
	{
	}
		
	public GridCellEditor(int rows, int columns)
	{
		super(rows, columns);
	}
	
	@Override
	public final void onEvent(int type, Object currentTarget, Object target)
	{
		TextField src = ((TextField)currentTarget);
		Point2 p = (Point2)target;
		
		// The tag holds the value shown before this edit. It must already be a Long, or the cast
		// fails.
		long oldValue = (Long)src.tag;
		long value = Long.parseLong(src.describe());
		src.tag = value;
		
		// Zero or negative entries are removed from the row map instead of being stored.
		if(value <= 0L)
			((IntList)this.cellMap.get(Integer.valueOf(p.x))).remove(Integer.valueOf(p.y));
		else ((IntList)this.cellMap.get(Integer.valueOf(p.x))).put(Integer.valueOf(p.y), Float.valueOf(value));
		// The total moves by the difference, so editing 5 to 3 subtracts 2 with no full recount.
		this.totals[p.y] += (value - oldValue);
		
		Container temp = ViewHelper.getAncestor(ViewHelper.getAncestor(src, 1), 1);
		TextLabel total = (TextLabel)((GridLayout)temp.layout).getItem(1 + p.y, 3);
		temp.setEnabled(true);
		total.withName(Integer.toString(this.totals[p.y]));
	}
	
	@Override
	public final void appendField(Field field, CharBuffer out, Object base, StringTable strings, ParamId qual)
	{
		switch(qual.id())
		{
			case 10000166:
				out.appendRepeat('\n', 1);
				out.append(strings.getString(1221, null));
				out.appendRepeat(' ', 1);
				out.append(strings.getString(10000169, null));
				out.appendRepeat('=', 1);
				out.append(Integer.toString(this.valueGrid.size()));
				
				out.appendRepeat('\n', 1);
				out.append(strings.getString(1222, null));
				out.appendRepeat(' ', 1);
				out.append(strings.getString(10000169, null));
				out.appendRepeat('=', 1);
				FlexMap map = new FlexMap();
				IntList grid = this.valueGrid;
				ObjectMap map2 = map;
				IntList grid2 = grid;
				// All rows are merged into one map, so a key present in several rows is counted
				// once.
				for(int y = grid.size(); --y >= 0;)
				{
					map2.putAll((ObjectMap)grid2.valueAt(y));
				}
				map2.size();
				out.append(Integer.toString(map.size()));
				
				out.appendRepeat('\n', 1);
				out.append(strings.getString(1223, null));
				out.appendRepeat(' ', 1);
				Integer[] rows = (Integer[])map.keysArray(new Integer[map.size()]);
				for(int x = 0, len = rows.length; x < len; x += 1)
				{
					out.append(Bytes.toText(rows[x] + 1));
					out.appendRepeat(',', 1);
				}
				// This drops the trailing comma. With no keys it drops the space after the label
				// instead.
				out.setLength(out.length - 1);
				return;
		}
		
		super.appendField(field, out, base, strings, qual);
	}
}
