/*
 * Holds font name, size and scale settings. Font size follows the output frame: the constructor
 * with dimensions sets it, and prepare sets it from a type-118 clip found in the context. Support
 * is limited to type 116, and to type 115 when the context is a text source.
 */
package lib;

public class FontSettings extends Effect
{
	@ParamId(id=10001012, labelId=10001013)
	public String fontName = "Default";
	@ParamId(id=10001014, labelId=10001015)
	public int fontSize = 21;
	@ParamId(id=10001016, labelId=10001017)
	public int scale = 100;
	
	public FontSettings()
	{
	}
	
	public FontSettings(int width, int height)
	{
		this.updateFontSize(width, height);
	}
	
	private void updateFontSize(int width, int height)
	{
		// The integer divisions compare the frame with 16:9. Wide or exact frames scale by height,
		// so 1080 gives 40. Narrower frames scale by width, so 1920 gives 40. Example: 1280x720
		// gives 80 >= 80, then 720 / 1080 * 40 = 26.67, truncated to 26.
		if(width / 16 >= height / 9)
		{
			this.fontSize = (int)(height / 1080F * 40F);
		}
		else this.fontSize = (int)(width / 1920F * 40F);
	}
	
	@Override
	public final int getEffectId()
	{
		return 10001010;
	}
		
	@Override
	public final void prepare(Layer context)
	{
		// Without a matching clip, the font size set earlier stays.
		ScaledClip clip2 = (ScaledClip)Layer.findMatch(context, 118, false);
		if(clip2 != null)
			this.updateFontSize(clip2.sourceWidth, clip2.sourceHeight);
	}
	
	@Override
	public final boolean supports(int type, Layer context)
	{	
		switch(type)
		{
			case 115:
				// Type 115 counts only for a text-source context; otherwise it falls to false.
				if(OptionListField.isTextSource(context))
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
