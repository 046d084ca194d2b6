/*
 * Base for an effect holding a weight grid. valueGrid is the saved parameter, keyed by row, with
 * column keys mapped to float weights. cellMap is the working copy that editors fill. initGrid
 * sizes the grid for a column count and sums each column into totals. The effect reports itself as
 * not visible.
 */
package lib;

public abstract class WeightedGridBase extends Effect implements EventListener
{
	@ParamId(id=10000166)
	public IntList valueGrid;
	final IntList cellMap;
	int columns;
	int[] totals;
	
	public WeightedGridBase(int rows, int columns)
	{
		this.cellMap = new ParallelArrayMap();
		this.initGrid(rows, columns);
	}
	
	public WeightedGridBase()
	{
		this.cellMap = new ParallelArrayMap();
	}
	
	@Override
	public final boolean supports(int type, Layer context)
	{
		switch(type)
		{
			case 97:
				return true;
		}
		return false;
	}
	
	@Override
	public final boolean supportsType(int type)
	{
		switch(type)
		{
			case 99:
				return true;
		}
		return false;
	}
	
	@Override
	public final int getEffectId()
	{
		return 10000160;
	}
	
	@Override
	public final boolean isVisible()
	{
		return false;
	}
	
	final void initGrid(int rows, int columns)
	{
		// Nothing is done when totals already matches the column count.
		if(this.totals != null && this.totals.length == columns)
			return;
		
		// A grid that exists while totals is still null is kept; only its totals are computed.
		if(this.valueGrid == null || this.totals != null) // a grid for another number of columns is made anew
			this.valueGrid = AsyncRenderBuffer.createWeights(rows, columns, 100F);
		this.columns = columns;
		this.totals = new int[columns];
		
		for(int y = this.valueGrid.size(); --y >= 0;)
		{
			IntList list = (IntList)this.valueGrid.valueAt(y);
			for(int x = list.size(); --x >= 0;)
			{
				// The compound += truncates each step to int. Example: weights 40.5 and 59.5 in
				// column 0 give 40 and then 99.
				this.totals[(Integer)list.keyAt(x)] += (Float)list.valueAt(x);
			}
		}
	}
}
