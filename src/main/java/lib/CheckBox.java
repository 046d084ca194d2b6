/*
 * A TextButton that keeps a checked flag, toggles it on clicks and draws a framed box, with a
 * filled oval inside when checked, to the left of its caption. Every change goes through
 * setCheckedState, which fires the inherited button action and propagates layout only when the
 * state actually changes.
 */
package lib;

public class CheckBox extends TextButton implements Toggleable
{
public boolean checked;

public
CheckBox()
{
	super();
	checked = false;
	setCaption("CheckBox");
}

public final Appearance
createStyle()
{
	return super.createStyle().setBorderAndColor(0, 0x123456);
}

protected void
setCheckedState(boolean newState, int buttons, int xUnscaled, int yUnscaled)
{
	if (newState == checked)
	{
		return;
	}
	checked = newState;
	super.fire(buttons, xUnscaled,yUnscaled);
	propagateLayout(this, null);
}

public final CheckBox
setChecked(boolean newState)
{
	this.setCheckedState(newState, 0, 0, 0);
	return this;
}

public final boolean isEnabled() { return checked; }

public final void
fire(int buttons, int x, int y)
{
	// A zero buttons value fires the button action without toggling; any other value flips
	// checked, and the action then fires from setCheckedState.
	if (buttons == 0)
	{
		super.fire(buttons, x,y);
	}
	else
	{
		setCheckedState(!checked, buttons, x,y);
	}
}

protected void
drawRect(Canvas canvas, int x, int y, int w, int h)
{
	canvas.fillOval(x,y,w,h);
}

public final void
paintContent(Canvas canvas)
{
	Appearance style = this.style;
	canvas.configure(style.getFont());
	int w = canvas.writeChar('H'), h = canvas.getWidth();
	// The box and the caption shift are both derived from the width of 'H', and measureWidth adds
	// the same 125 percent shift so the measured width matches what is painted.
	int boxWidth = Concurrency.scaleIntByPercent(w, 100), boxHeight = Concurrency.scaleIntByPercent(h, 80);
	int textOffset = Concurrency.scaleIntByPercent(w, 125);
	int xOffset = (w - boxWidth) >> 1;
	int yOffset = (h - boxHeight) >> 1;
	int frameColor = style.pickColor(super.visible, isSelected());
	Appearance.drawFrame(canvas, xOffset,yOffset, boxWidth,boxHeight,0,0, 1, frameColor, 0x123456, style.marginRight, style.marginBottom);
	canvas.setStyle(frameColor);
	if (checked)
	{
		// The mark is inset 3 pixels on each side, so it is 6 smaller than the box in each
		// dimension.
		drawRect(canvas, xOffset + 3,yOffset + 3, boxWidth - 6,boxHeight - 6);
	}
	canvas.translate(textOffset, 0.0);
	super.paintContent(canvas);
}

public final int
measureWidth(Canvas2 image, int w, int maxWidth, int h, int maxHeight)
{
	return super.measureWidth(image, w, maxWidth, h, maxHeight) + Concurrency.scaleIntByPercent(image.writeChar('H'), 125);
}

public final Toggleable setEnabled2(boolean newState) { return this.setChecked(newState); }

}
