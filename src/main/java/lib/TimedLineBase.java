/*
 * Declares one timed text entry: start and end times, both -1 by default, the text, format fields
 * and margins, ordered 1 to 5. Effect id 10001030 applies to type 115 only.
 */
package lib;

public class TimedLineBase extends Effect
{
	@ParamOrder(order=1)
	@ParamId(id=1221)
	public long startTime = -1L;
	@ParamOrder(order=2)
	@ParamId(id=1222)
	public long endTime = -1L;
	@ParamOrder(order=3)
	@ParamId(id=1206)
	public String text = null;
	@ParamOrder(order=4)
	public char[][] formatFields = null;
	@ParamOrder(order=5)
	public EventFormat margins = null;
	
	public TimedLineBase()
	{
		
	}
	
	@Override
	public final int getEffectId()
	{
		return 10001030;
	}
		
	@Override
	public final boolean supports(int type, Layer context)
	{
		switch(type)
		{
			case 115:
				return true;
		}
		return false;
	}
}
