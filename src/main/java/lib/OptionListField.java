/*
 * Adds a choice of widths to the SwitchField settings. createWidget walks the preview track in
 * order and lists the width of each first clip that is enabled and of type 118. Each width is both
 * the label and the stored value. addProperties appends one more row, holding a label and a value
 * widget.
 */
package lib;

import java.lang.reflect.Field;

public class OptionListField extends SwitchField
{
	public OptionListField()
	{
	}
	
	@Override
	public final Button createWidget(StringTable strings, ParamId qual, Field field, Object base, Layer context, ActionDispatcher dispatcher)
	{
		ValueAttribute choice;
		(choice = new ValueAttribute()).setToolTip(strings.getString(qual.labelId(), null));
		MediaTrack layers = dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
		// The walk covers every item on the track, from 0 up to childCount - 1.
		int last = layers.childCount() - 1;
		for(int i = 0; i <= last; i += 1)
		{
			Layer entry;
			// Only clip 0 of each item is checked, and repeated widths are listed again.
			if((entry = layers.getItem(i).getBody().getClip(0)).getTypeCode() == 118 && entry.isEnabled())
			{
				int index = ((TypeEntry)entry).width;
				choice.addAttributeValue(Integer.toString(index), null, true, Integer.valueOf(index));
			}
		}
		return choice;
	}
	
	@Override
	public final void addProperties(StringTable strings, FocusContainer container, GridLayout grid, Layer context, ActionDispatcher dispatcher)
	{
		super.addProperties(strings, container, grid, context, dispatcher);
		
		GridLayout item;
		TextLabel label = new TextLabel().setTextAndRefresh(strings.getString(10001022, null), true, true);
		// addItem starts a new grid row for the label.
		grid.addItem(0, label);
		container.add(label, -1);
		
		// The value widget goes in column 1 of that same new row, the last row of the grid.
		container.add(grid.setItem(1, grid.getRowCount() - 1, new ValueAttribute().setTextAndRefresh(strings.getString(10001023, null), true, true)), -1);
	}
}
