/*
 * Replaces the editor for the font-name parameter with a list of installed font families.
 * "Default" comes first, and the list opens on the current fontName. Every other parameter id
 * falls through to the parent's widget.
 */
package lib;

import java.lang.reflect.Field;

public class FontChooserField extends FontSettings
{
	public FontChooserField()
	{
		super();
	}
	
	public FontChooserField(int w, int h)
	{
		super(w, h);
	}
	
	@Override
	public final Button createWidget(StringTable strings, ParamId qual, Field attr, Object base, Layer context, ActionDispatcher dispatcher) throws IllegalAccessException
	{
		switch(qual.id())
		{
			case 10001012:
				SystemFontOption option = new SystemFontOption();
				
				option.setToolTip(strings.getString(10001013, null));
				// "Default" matches the initial fontName, so a new effect opens on this entry.
				option.addItem("Default");
				// Called before the family list is read.
				FontLoader.createFont();
				
				String cur;
				String[] list = FontLoader.listFontFamilies();
				for(int i = 0, len = list.length; i < len; i += 1)
				{
					cur = list[i];
					// skip the logical font families
					if(!"Dialog".equals(cur) && !"DialogInput".equals(cur) && !"Serif".equals(cur)
							&& !"SansSerif".equals(cur) && !"Monospaced".equals(cur))
						option.addItem(cur);
				}
				option.rebuild();
				option.setSelectedName(this.fontName);
				return option;
		}
		
		// Every parameter other than the font name gets the parent's editor.
		return super.createWidget(strings, qual, attr, base, context, dispatcher);
	}
}
