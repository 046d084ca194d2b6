/*
 * Paints a crosshair through a marker point and, unless the border color is transparent, three
 * labels: the marker position, the sampled image position and the sampled pixel value in hex. Each
 * point given to isValid goes through updateSample. It posts rectangles for the old crosshair and
 * label area, moves the marker and hit-tests the parent's widgets. For an ImageLabel or
 * ImageViewer, it maps the point through the scale type into image coordinates and reads the
 * pixel. canJump stores the sampled color with ColorPicker, removes the ruler and posts its last
 * drawn area.
 */
package lib;

public class ScreenRuler extends Button
{
/**
 * Crosshair position as passed to isValid; the vertical line is drawn at markerX, the horizontal
 * one at markerY.
 */
private int markerX, markerY;
private int sampleX, sampleY;
/**
 * Point relative to the hit widget's padded bounds, also used to size the label area.
 */
private int offsetX, offsetY;
private int sampleValue;
/**
 * Measured on first paint; lineHeight at zero or below means not yet measured.
 */
private int charWidth;
private int lineHeight;

public
ScreenRuler()
{
	setCaption("ScreenRuler");
	super.toolTipMode = 1;
}

public final void refresh2()
{
	super.markDirtyFrom(this);
}

public final Appearance createStyle()
{
	return super.createStyle().setMargin(0,0,0,0, true)
	.setPadding(0,0,0,0, true).setBorderAndColor(0, 0xFF000000).setBaseColors(0xFFFFFF00, 0x123456);
}

private static String
formatPair(int x, int y)
{
	return Integer.toString(x) + " / " + Integer.toString(y);
}

private void
drawLabel(Canvas canvas, String s)
{
	// Text is drawn one pixel right and down in the border color, then in the normal color on top,
	// as a shadow; the translation is undone so the canvas ends where it started.
	canvas.translate(1.0,1.0);
	canvas.setStyle(style.borderColor);
	canvas.drawString(s, 0,0);
	canvas.translate(-1.0,-1.0);
	canvas.setStyle(style.colorNormal);
	canvas.drawString(s, 0,0);
}

private static String
toPaddedHex(int c)
{
	// Example: 0xFF00A0 gives "ff00a0", uppercased to "FF00A0" and padded on the left to eight
	// characters.
	String hex = Integer.toHexString(c);
	char[] chars;
	return StringUtils.padLeft(StringUtils.isEmpty(hex) ? null
	  : new String((chars = hex.toCharArray()) == null ? null : StringUtils.toUpperCaseInPlace(chars, chars.length)), 8);
}

protected final void
paintContent(Canvas canvas)
{
	canvas.configure(style.getFont());
	canvas.setThickness(1);
	// The lines span the full ruler even when the labels are skipped below.
	canvas.drawLine(markerX,0, markerX,getFlags());
	canvas.drawLine(0,markerY, getRemaining(),markerY);

	if (ColorRange.isTransparent(style.borderColor))
	{
		return;
	}
	if (lineHeight <= 0)
	{
		charWidth = canvas.writeChar('8');
		lineHeight = canvas.getWidth();
	}
	// Cancels the canvas offset so the labels stay at the padded top-left corner, each one
	// lineHeight below the last.
	canvas.translate(-canvas.offsetX, -canvas.offsetY);
	canvas.translate((double) style.paddingLeft, (double) style.paddingTop);
	drawLabel(canvas, formatPair(markerX, markerY));
	canvas.translate(0.0, lineHeight);
	drawLabel(canvas, formatPair(sampleX, sampleY));
	canvas.translate(0.0, lineHeight);
	drawLabel(canvas, toPaddedHex(sampleValue));
}

protected final boolean isLongPressEnabled() { return true; }
protected final boolean canHandleLongPress() { return false; }

public void
sampleAt(Button sender, int xUnscaled, int yUnscaled, double factorX, double factorY, Canvas2 image, int w, int h,
  boolean skipScaling)
{
	// Pointer offset times the image-to-view factor, rounded; x 30 with factor 2.0 gives sampleX
	// 60.
	sampleX = (int) Math.round(xUnscaled * factorX);
	sampleY = (int) Math.round(yUnscaled * factorY);
	int x, y;
	// With the flag set the pixel is read at the scaled position, otherwise at the unscaled one.
	if (skipScaling)
	{
		x = sampleX;  y = sampleY;
	}
	else
	{
		x = xUnscaled;  y = yUnscaled;
	}
	// Points outside the w by h image give value 0.
	if ((x >= 0) && (x < w) && (y >= 0) && (y < h))
	{
		if (image instanceof Picture)
		{
			sampleValue = ((Picture) image).getPixel(x,y);  return;
		}
		// Images other than Picture are rendered as a one-pixel region, and the buffer is flushed
		// after the read.
		PictureLoader bitmap = ImageOps2.renderRegion(image, 0x100, x,y, 1,1);
		sampleValue = bitmap.getPixel(0,0);
		bitmap.flush();  return;
	}
	sampleValue = 0;
}

private void
sampleScaled(Button sender, int xUnscaled, int yUnscaled)
{
	Canvas2 image = ((Surface2) sender).getCanvas();
	if (image == null)
	{
		sampleX = sampleY = sampleValue = 0;  return;
	}
	int w = image.getRemaining(), h = image.getFlags();
	double factorX = 1.0, factorY = 1.0, abscissa = xUnscaled, ordinate = yUnscaled;

	switch (((Surface2) sender).getScaleType())
	{
		// Each axis is scaled separately: a 200-wide image in 100-wide padded bounds gives factorX
		// 2.0.
		case 3:
		{
			factorX = ((double) w) / sender.paddedBounds.width;
			factorY = ((double) h) / sender.paddedBounds.height;
			sampleAt(sender, xUnscaled,yUnscaled, factorX, factorY, image, w,h, true);
		}
		return;
		// Divides by the size scaleToFit gives for the bounds, without shifting the point.
		case 4:
		{
			Dimension2 area = new Dimension2(w,h);
			area.scaleToFit(sender.paddedBounds.width, sender.paddedBounds.height);
			factorX = ((double) w) / area.width;
			factorY = ((double) h) / area.height;
			sampleAt(sender, xUnscaled,yUnscaled, factorX, factorY, image, w,h, true);
		}
		return;
		// Like type 4, but half the spare space is subtracted first: bounds 300 wide with fitted
		// width 200 shift x by 50, so 80 becomes 30 before scaling.
		case 5:
		{
			Dimension2 area = new Dimension2(w,h);
			area.scaleToFit(sender.paddedBounds.width, sender.paddedBounds.height);
			factorX = ((double) w) / area.width;
			factorY = ((double) h) / area.height;
			abscissa -= (sender.paddedBounds.width - area.width) / 2;
			ordinate -= (sender.paddedBounds.height - area.height) / 2;
			sampleAt(sender, (int) abscissa, (int) ordinate, factorX, factorY, image, w,h, true);
		}
		return;
	}
	// Other scale types keep factors 1.0, so the sample equals the offset.
	sampleAt(sender, xUnscaled,yUnscaled, factorX, factorY, image, w,h, false);
}

// Finds the topmost enabled widget under the point, skipping this ruler.
// The point is shifted into each visited container's coordinate space.
private Button
hitTest(Container container, Point2 parentRelPos)
{
	BaseWidget sender;
	for (; container != null; container = (Container) sender)
	{
		// Shifts the caller's point in place; on return it is in the coordinates of the found
		// widget's container, which updateSample needs for offsetX and offsetY.
		parentRelPos.x -= container.bounds.x;  parentRelPos.y -= container.bounds.y;
		int count = container.childCount();
		do
		{
			if (--count < 0)
			{
				return null;
			}
		}
		while (((sender = container.getChild(count)) == this) || !sender.enabled
		  || !ViewHelper.containsPoint(sender, parentRelPos.x,parentRelPos.y));
		if (!(sender instanceof Container))
		{
			return (Button) sender;
		}
	}
	return null;
}

public final boolean
canJump(int buttons, int xUnscaled, int yUnscaled)
{
	// The marker is passed unchanged, so the posted rectangles cover where the crosshair and
	// labels were last drawn.
	ColorPicker.addToHistory(sampleValue);
	Container parent = super.parent;
	GameCanvas screen = ViewHelper.getRootWindow(parent);
	screen.send((Object) null);
	parent.remove(this);
	updateSample(screen, this.markerX, this.markerY);
	screen.stopLoop();  return true;
}

private void
updateSample(GameCanvas screen, int x, int y)
{
	// Old line positions are posted before the marker moves and new ones after, so both get
	// repainted.
	screen.postEvent(new Rect(0,markerY, getRemaining(),1));
	screen.postEvent(new Rect(markerX,0, 1,getFlags()));
	if (ColorRange.isOpaque(style.borderColor))
	{
		String s = formatPair(MathUtils.max(markerX, offsetX, sampleX), MathUtils.max(markerY, offsetY, sampleY));
		String t = toPaddedHex(0);
		// Sized for the longest label from the largest coordinates, plus one pixel for the
		// drawLabel shadow; the height covers three lines.
		int w = 1 + (MathUtils.max(t.length(), s.length()) * charWidth);
		int h = 1 + (3 * lineHeight);
		screen.postEvent(new Rect(style.paddingLeft, style.paddingTop, w, h));
	}
	markerX = x;  markerY = y;
	screen.postEvent(new Rect(0,markerY, getRemaining(),1));
	screen.postEvent(new Rect(markerX,0, 1,getFlags()));

	Point2 absPos = new Point2(x,y);
	Button sender = hitTest(parent, absPos);
	if (sender == null)
	{
		sampleX = sampleY = 0;
		offsetX = offsetY = 0;
		return;
	}

	// Only image widgets turn this offset into a pixel sample.
	offsetX = absPos.x - sender.paddedBounds.x;
	offsetY = absPos.y - sender.paddedBounds.y;
	if (sender instanceof ImageLabel)
	{
		sampleScaled((ImageLabel) sender, offsetX, offsetY);
	}
	else
	if (sender instanceof ImageViewer)
	{
		sampleScaled((ImageViewer) sender, offsetX, offsetY);
	}
	else
	{
		sampleX = sampleY = 0;
	}
}

public final boolean
isValid(int x, int y)
{
	GameCanvas screen = ViewHelper.getRootWindow(this);
	updateSample(screen, x,y);
	screen.stopLoop();  return true;
}

/**
 * Preferred size is the requested width and height, whatever the limits.
 */
protected final int measureWidth(Canvas2 image, int w, int maxWidth, int h, int maxHeight) { return w; }
protected final int measureHeight(Canvas2 image, int w, int maxWidth, int h, int maxHeight) { return h; }

}
