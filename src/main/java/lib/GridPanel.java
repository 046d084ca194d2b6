/*
 * Builds the editor for a grid of weights and writes the edits back. addProperties sizes the grid,
 * copies valueGrid into the working cellMap, and lays out a table inside an ArrowRenderer. The
 * table has column headings, one row of number fields per cellMap row, a spacer and a row of
 * column totals. The ArrowRenderer then draws arrows from each row to the totals of its non-zero
 * fields. applyValues copies cellMap back into valueGrid, so edits stay in the copy until then.
 */
package lib;

public class GridPanel extends GridCellEditor
{
	public GridPanel()
	{
		super();
	}
	
	public GridPanel(int rows, int columns)
	{
		super(rows, columns);
	}
	
	@Override
	public final void addProperties(StringTable strings, FocusContainer container, GridLayout grid, Layer context, ActionDispatcher dispatcher)
	{
		// The grid is rebuilt only when the channel count differs from the current column count.
		this.initGrid(((Clip)context).rows, dispatcher.fileOps.channels);
		// cellMap is cleared first, so entries from an earlier edit do not survive the merge.
		this.cellMap.clear();
		ProgressTracker.mergeInto(this.valueGrid, this.cellMap);
		TextLabel label;
		Container panel;
		
		container.add(grid.setItem(0, 0, (label = new TextLabel())), -1);
		
		label.setTextAndRefresh(strings.getString(10000166, null), true, true);
		
		CharBuffer text = new CharBuffer();
		container.add(grid.setItem(1, 0, (panel = new ArrowRenderer())), -1);
		
		// There is one heading slot plus enough slots for the rows or the columns, whichever is
		// larger, and four grid rows: headings, fields, spacer and totals.
		GridLayout table = new GridLayout(1 + Math.max(this.cellMap.size(), this.columns), 1 + 3);
		panel.layout = table;
		
		(label = new TextLabel()).setTextAndRefresh(strings.getString(1221, null), true, true);
		panel.add(table.setItem(0, 0, label), -1);
		{
			String s1 = strings.getString(10000162, null);
			String s2 = strings.getString(10000169, null);
			
			for(int x = 0, len = table.columnCount - 1; x < len; x += 1)
			{
				label = new TextLabel();
				text.setLength(0);
				label.setTextAndRefresh(text.append(s1).append(Bytes.toText(x + 1)).toString(), true, true);
				panel.add(table.setItem(x + 1, 0, label), -1);
			}
			
			TextLabel rowLabel;
			(rowLabel = new TextLabel()).setTextAndRefresh(strings.getString(1222, null), true, true);
			panel.add(table.setItem(0, 1, rowLabel), -1);
			Container row;
			TextField field;
			
			IntList list;
			Float value;
			
			// Row containers go into grid row 1 at slot y + 1, which is where ArrowRenderer looks
			// for them.
			for(int y = 0, y2 = this.cellMap.size(); y < y2; y += 1)
			{
				(row = new FocusContainer()).layout = new FlexLayout((byte)18);
				panel.add(table.setItem(y + 1, 1, row), -1);
				
				for(int x = 0; x < this.columns; x += 1)
				{
					field = new TextField((byte)1, (byte)1);
					text.setLength(0);
					field.setToolTip(text.append(rowLabel.describe()).appendRepeat(' ', 1).append(s2).appendRepeat(' ', 1).append(Bytes.toText(x + 1)).appendRepeat(' ', 1).append(strings.getString(10000163, null)).toString());
					
					// The tag is the weight truncated to a long, for example 37.8 to 37. A missing
					// row or column gives 0.
					field.tag = (long)((list = (IntList)this.cellMap.get(Integer.valueOf(y))) == null ? 0F : (value = (Float)list.get(Integer.valueOf(x))) == null ? 0F : value.floatValue());
					
					// Text is padded to width 3, the same width as ArrowRenderer's zero string.
					field.setTextAndRefresh(StringUtils.padLeft(Long.toString(((Long)field.tag).longValue()), 3), true, true);
					
					// Each field is tagged with its row and column index.
					field.setListener(this, new Point2(y, x));
					row.add(field, -1);
				}
			}
			
			panel.add(table.setItem(0, 2, (label = new TextLabel())), -1);
			label.setTextAndRefresh(strings.getString(10000167, null), true, true);
			
			Spacer spacer;
			panel.add(table.setItem(1, 2, (spacer = new Spacer())), -1);
			// The 80-pixel-high spacer leaves room between the fields and the totals for the
			// arrows.
			spacer.setPreferredSize(10, 80, false);
			
			panel.add(table.setItem(0, 3, (label = new TextLabel())), -1);
			label.setTextAndRefresh(strings.getString(1223, null), true, true);
			
			for(int x = 0; x < this.columns; x += 1)
			{
				label = new PanelItem();
				label.setToolTip(strings.getString(10000164, null));
				// The totals come from initGrid and are not recomputed while editing.
				label.setTextAndRefresh(Integer.toString(this.totals[x]), true, true);
				panel.add(table.setItem(1 + x, 3, label), -1);
			}
		}
	}
	
	@Override
	public final void applyValues(Container panel, Layer context, ActionDispatcher dispatcher, boolean isGenerator)
	{
		this.valueGrid.clear();
		ProgressTracker.mergeInto(this.cellMap, this.valueGrid);
		ProgressTracker.clearNested(this.valueGrid);
	}
}
