/*
 * Declares the tone settings: brightness, contrast and saturation, each limited to -100..100 with
 * a default of 0, plus a quality option. The effect id is 10001070, and it reports support for
 * context types 118 and 105 only.
 */
package lib;

public class ColorAdjustSettings extends Effect
{
	/**
	@unit -100:100
	*/
	@ParamId(id=10001072, labelId=10001079)
	@ParamRange(min=-100, max=100, type=2)
	public int brightness = 0;
	/**
	@unit -100:100
	*/
	@ParamId(id=10001073, labelId=10001079)
	@ParamRange(min=-100, max=100, type=2)
	public int contrast = 0;
	/**
	@unit -100:100
	*/
	@ParamId(id=10001074, labelId=10001079)
	@ParamRange(min=-100, max=100, type=2)
	public int saturation = 0;
	/**
	 * ColorAdjustFilter treats the default of 33 differently from every other choice.
	 */
	@ParamOrder(order=10001075)
	@ParamId(id=1216)
	@Options(value=PrefixKeys.class)
	public int quality = 33;
	
	public ColorAdjustSettings()
	{
		super();
	}
	
	@Override
	public final int getEffectId()
	{
		return 10001070;
	}
	
	@Override
	public final boolean supports(int type, Layer context)
	{
		switch(type)
		{
			case 118:
			case 105:
				return true;
		}
		return false;
	}
}
