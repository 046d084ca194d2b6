/*
 * Declares a single mode setting under effect id 10001020. It also provides the text-source test
 * that other effects use for type 115. It reports support for type 116, for type 115 when the
 * context is a text source, and for type 99.
 */
package lib;

public class SwitchField extends Effect
{
	@ParamId(id=10001024, labelId=10001025)
	public int mode = 0;
	
	public SwitchField()
	{
		
	}
	
	@Override
	public final int getEffectId()
	{
		return 10001020;
	}
	
	/**
	 * True only for a ScaledFrameItem with format 3; any other layer, including null, gives false.
	 */
	static boolean isTextSource(Layer layer)
	{
		return (layer instanceof ScaledFrameItem)
				? (((ScaledFrameItem)layer).getFormat() == 3) : false;
	}
	
	@Override
	public final boolean supports(int type, Layer context)
	{
		switch(type)
		{
			case 115:
				if(isTextSource(context))
					return true;
				break;
			case 116:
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
}
