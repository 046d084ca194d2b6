/*
 * Declares X and Y offsets, with a default of 0, and X and Y scales, with a default of 100, under
 * effect id 10001220. It reports support for context types 115 and 116 and for type 99.
 */
package lib;

public class PositionSettings extends Effect
{
	@ParamId(id=10001222, labelId = 10001223)
	public int offsetX = 0;
	@ParamId(id=10001224, labelId = 10001225)
	public int offsetY = 0;
	/**
	 * Both scales start at 100 and are floats, unlike the integer offsets.
	 */
	@ParamId(id=10001226, labelId = 10001227)
	public float scaleX = 100F;
	@ParamId(id=10001228, labelId = 10001229)
	public float scaleY = 100F;
	
	public PositionSettings()
	{
	}
	
	@Override
	public final int getEffectId()
	{
		return 10001220;
	}
	
	@Override
	public final boolean supports(int type, Layer context)
	{
		switch(type)
		{
			case 115:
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
