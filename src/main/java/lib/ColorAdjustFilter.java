/*
 * Applies the brightness, contrast and saturation settings to an image's pixels. Each setting is
 * scaled to -1..1 and passed to ColorRange.applyTone, either for the whole image or for a crop
 * box. applyValues checks the ranges first, so bad values fail before any rendering.
 */
package lib;

public class ColorAdjustFilter extends ColorAdjustSettings
{
	public ColorAdjustFilter()
	{
		super();
	}
	
	/**
	 * Maps -100..100 onto -1.0..1.0, for example -40 to -0.4 and 75 to 0.75. It throws
	 * IllegalArgumentException outside that range.
	 */
	static private double toUnitScale(int b)
	{
		if(b == 0)
			return 0.0D;
		if(b < 0)
		{
			if(b < -100)
				throw new IllegalArgumentException(String.valueOf(b));
			
			return -(b / -100.0D);
		}
		else
		{
			if(b > 100)
				throw new IllegalArgumentException(String.valueOf(b));
			
			return b / 100.0D;
		}
	}
	
	@Override
	public final void applyValues(Container panel, Layer context, ActionDispatcher dispatcher, boolean isGenerator)
	{
		super.applyValues(panel, context, dispatcher, isGenerator);
		
		// rejects values outside -100..100
		toUnitScale(this.brightness);
		toUnitScale(this.contrast);
		toUnitScale(this.saturation);
	}
	
	@Override
	public final PictureLoader render(long time, PictureLoader image, int frameIndex, int type, int[] cropBox)
	{
		// The same array is passed as both source and destination, so the tone is applied in
		// place.
		int[] pixels = image.copyPixels(null, true);
		// The default quality of 33 passes Integer.MAX_VALUE; any other choice passes 150.
		int min = this.quality == 33 ? Integer.MAX_VALUE : 150;
		if(cropBox == null)
		{
			ColorRange.applyTone(min, pixels, image.getRemaining(), 0, 0, image.getRemaining(), image.getFlags(),
				toUnitScale(this.brightness), toUnitScale(this.contrast), toUnitScale(this.saturation), pixels);
		}
		else
		{
			ColorRange.applyTone(min, pixels, image.getRemaining(), frameIndex, type, cropBox[8], cropBox[9],
				toUnitScale(this.brightness), toUnitScale(this.contrast), toUnitScale(this.saturation), pixels);
		}
		
		// The adjusted pixels are written back only for images without alpha; either way the same
		// image object is returned.
		if(!image.hasAlpha())
			image.fromPixels(pixels);
		return image;
	}
}
