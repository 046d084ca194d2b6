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
		ChoiceBox choice;
		(choice = new ChoiceBox()).setToolTip(strings.getString(qual.labelId(), null));
		LayerList layers = dispatcher.session.getContext().getTimeline().getContext().getLayers();
		int last = layers.findLast(118, layers.size());
		for(int i = 0; i <= last; i += 1)
		{
			LayerEntry entry;
			if(!(entry = layers.get(i)).getLayer().isHidden())
			{
				int index = ((StreamInfo)entry.getContent().get(0)).index;
				choice.addItem(Integer.toString(index), null, true, Integer.valueOf(index));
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
		(item = grid.getItem(1)).setItem(0, label);
		container.add(label, -1);
		
		container.add(grid.setItem(1, grid.getRowCount() - 1, new ValueAttribute().setTextAndRefresh(strings.getString(10001023, null), true, true)), -1);
	}
}
