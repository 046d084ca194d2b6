/*
 * Shows a color as a swatch beside its hex text, and on fire opens a popup where the color can be
 * picked from a shade area, a hue strip, editable A, R, G, B, H, S, V, hex and CMYK fields, or
 * recent-color swatches. Field edits, shade clicks and swatch clicks funnel into applyColor, which
 * stores selectedColor and rewrites the other views from it. handleAction dispatches every popup
 * event by the extra object each widget registered with. Ok writes the hex text, records the color
 * in the history kept under the app color_history key and closes the popup.
 */
package lib;

public final
class ColorPicker extends TextLabel implements EventListener
{
private int selectedColor;
/**
 * Both bitmaps are created on the first open and shared by every popup this picker opens;
 * shadeBitmap is repainted in place for each chosen hue.
 */
private PictureLoader shadeBitmap, hueBitmap;
public String
  okLabel = "Ok",
  cancelLabel = "Cancel";

/**
 * Puts colorValue at the front of the history; a new entry that makes the list longer than 12
 * drops the oldest one, and on that path the list is written back with ConfigStore.set.
 */
public static void
addToHistory(int colorValue)
{
	JsonArray history = (JsonArray) ConfigStore.getOrDefault("app", "color_history", new JsonArray());
	int i = history.indexOf(colorValue);
	// Index 0 means the color is already the most recent, so nothing changes.
	if (i == 0) return;
	if (i > 0)
	{
		history.remove(i);
		history.prepend(colorValue);  return;
	}
	history.prepend(colorValue);
	if (history.size() > 12)
	{
		history.remove(history.size() - 1);
	}
	ConfigStore.set("app", "color_history", history);
}

public
ColorPicker(int color)
{
	// -1 marks no selection yet; the color lives in the text, so 0xFF000000 becomes "ff000000".
	this.selectedColor = -1;
	super.setTextAndRefresh(Integer.toHexString(color), true, true);
}

public
ColorPicker()
{
	this(0xFF000000);
}

/**
 * Columns step the second argument of hsbPercentToRgb up from 0 and rows step the third argument
 * down from 100. With the 150 by 360 bitmap built in fire, each column adds about 0.667 and each
 * row subtracts about 0.278.
 */
private static void
fillShades(int hue, PictureLoader bitmap)
{
	int[] colors = bitmap.copyPixels(null, true);
	int bitmapWidth = bitmap.getRemaining();
	int bitmapHeight = bitmap.getFlags();
	float valueStep = 100.0f / bitmapWidth;
	float saturation = 100.0f;
	float saturationStep = 100.0f / bitmapHeight;
	int w = bitmap.getRemaining(), h = bitmap.getFlags(), pixelIndex = 0;

	for (int y=0; y<h; ++y)
	{
		float value = 0.0f;
		for (int x=0; x<w; ++x, value += valueStep)
		{
			colors[pixelIndex + x] = ColorRange.hsbPercentToRgb(hue, value, saturation);
		}
		saturation -= saturationStep;  pixelIndex += w;
	}
	// Pixels are written back only when hasAlpha is false.
	if (!(bitmap.hasAlpha()))
	{
		bitmap.fromPixels(colors);
	}
}

private String
colorHex()
{
	return new String(Bytes.toHex(selectedColor, new char[8]));
}

private void
applyColor(Container popup, int color, boolean picker, boolean rgb, boolean hsv, boolean hex, boolean cmyk)
{
	// The flags choose which views to rewrite; each caller clears the flag for the view just
	// edited so text being typed is not overwritten, and shade clicks pass picker false because
	// the handle already sits where the user clicked.
	this.selectedColor = color;

	// Walks the tree built in fire: popup child 0 is the content row, whose last child holds the
	// field grid. Grid rows run A 0, R 2, G 3, B 4, H 6, S 7, V 8, Hex 10, CMYK 11, Set 12, Last
	// 13, with dividers at 1, 5 and 9.
	Container popupContent = (Container) popup.getChild(0);
	GridLayout popupGrid = (GridLayout) ((Container) popupContent.getChild(popupContent.childCount() - 1)).layout;
	float[] hsvComponents = new float[3];

	ColorRange.packedToHsb(color, hsvComponents);
	if (picker)
	{
		HandleWidget handleA = (HandleWidget) popupContent.getChild(0);
		// Child 1 is the spacer, so child 2 is the hue strip; its marker row equals the hue
		// because the strip has one row per hue step.
		HandleWidget handleB = (HandleWidget) popupContent.getChild(2);
		handleB.moveTo(handleB.paddedBounds.width / 2, (int) hsvComponents[0]);

		Point2 pos = new Point2(0, handleB.marker.y);
		// Reuses the hue-strip click path to repaint the shade bitmap for this hue before
		// searching it.
		this.handleAction(-1, handleB, pos);

		int[] colorsA = handleA.image.copyPixels(null, true);
		int width = handleA.image.getRemaining();
		int height = handleA.image.getFlags();

		int tr = (color >>> 16) & 0xFF;
		int tg = (color >>> 8) & 0xFF;
		int tb = color & 0xFF;
		// Error is the largest per-channel difference: for a target of 200, 100, 50 and a pixel of
		// 190, 110, 50 it is 10. Strict less-than keeps the first pixel found at a given error.
		int minError = Integer.MAX_VALUE, rowIndex = 0;
		// Find the shade pixel closest to the color; an exact match ends the search.
		out:
		for (int y=0; y<height; ++y)
		{
			for (int x=0; x<width; ++x)
			{
				int value = colorsA[rowIndex + x];
				int r = (value >>> 16) & 0xFF;
				int g = (value >>> 8) & 0xFF;
				int currentError = MathUtils.max(MathUtils.abs(r - tr), MathUtils.abs(g - tg), MathUtils.abs((value & 0xFF) - tb));
				if (currentError < minError)
				{
					pos.set(x,y);
					if (currentError == 0) { break out; }
					minError = currentError;
				}
			}
			rowIndex += width;
		}
		handleA.moveTo(pos.x, pos.y);
	}

	// The rgb and hsv blocks both write alpha into row 0, so either one refreshes it.
	if (rgb)
	{
		((TextLabel) popupGrid.getItem(1,0)).setTextAndRefresh(Bytes.toText((color & 0xFF000000) >>> 24), true, true);
		((TextLabel) popupGrid.getItem(1,2)).setTextAndRefresh(Bytes.toText((color >>> 16) & 0xFF), true, true);
		((TextLabel) popupGrid.getItem(1,3)).setTextAndRefresh(Bytes.toText((color >>> 8) & 0xFF), true, true);
		((TextLabel) popupGrid.getItem(1,4)).setTextAndRefresh(Bytes.toText(color & 0xFF), true, true);
	}
	// H is shown as packedToHsb returns it, while S and V are scaled by 100 to the percent form
	// that applyHsvFields parses back.
	if (hsv)
	{
		((TextLabel) popupGrid.getItem(1,0)).setTextAndRefresh(Bytes.toText((color & 0xFF000000) >>> 24), true, true);
		((TextLabel) popupGrid.getItem(1,6)).setTextAndRefresh(Float.toString(MathUtils.round2(hsvComponents[0])), true, true);
		((TextLabel) popupGrid.getItem(1,7)).setTextAndRefresh(Float.toString(MathUtils.round2(hsvComponents[1] * 100)), true, true);
		((TextLabel) popupGrid.getItem(1,8)).setTextAndRefresh(Float.toString(MathUtils.round2(hsvComponents[2] * 100)), true, true);
	}
	// Rows are counted from the end of the 14-row grid: count minus 4 is Hex at 10, minus 3 is
	// CMYK at 11, and minus 2 is the Set row whose spacer shows the color.
	if (hex)
	{
		((TextLabel) popupGrid.getItem(1, popupGrid.getRowCount() - 4)).setTextAndRefresh(this.colorHex(), true, true);
	}
	if (cmyk)
	{
		((TextLabel) popupGrid.getItem(1, popupGrid.getRowCount() - 3)).setTextAndRefresh(ArrayUtils2.toText(ColorRange.rgbToCmyk(color, new int[4])).toString(), true, true);
	}
	popupGrid.getItem(1, popupGrid.getRowCount() - 2).style.setBaseColors(0x123456, color);  // Sample.
}

private void
applyRgbFields(GridLayout popupGrid, PopupMenu popup)
{
	// A NumberFormatException from any field is an IllegalArgumentException, so handleAction's
	// outer catch resets the sender field to "0" and rethrows.
	int a = Integer.parseInt(((TextField) popupGrid.getItem(1,0)).describe());  // A
	int r = Integer.parseInt(((TextField) popupGrid.getItem(1,2)).describe());  // R
	int g = Integer.parseInt(((TextField) popupGrid.getItem(1,3)).describe());  // G
	int b = Integer.parseInt(((TextField) popupGrid.getItem(1,4)).describe());  // B
	this.applyColor(popup, ColorRange.packArgbChannels(a, r, g, b), true, false, true, true, true);
}

private void
applyHsvFields(GridLayout popupGrid, PopupMenu popup)
{
	int a = Integer.parseInt(((TextField) popupGrid.getItem(1, 0)).describe());  // A
	float h = Float.parseFloat(((TextField) popupGrid.getItem(1, 6)).describe());  // H
	float s = Float.parseFloat(((TextField) popupGrid.getItem(1, 7)).describe());  // S
	float v = Float.parseFloat(((TextField) popupGrid.getItem(1, 8)).describe());  // V
	// Alpha from field A is shifted into the top byte and combined with the converted color.
	this.applyColor(popup, (a << 24) | ColorRange.hsbPercentToRgb(h, s, v), true, true, false, true, true);
}

private void
handleAction(int buttons, Button sender, Object extra)
{
	// Dispatch is by extra: a Point2 comes from one of the two image handles, Boolean.TRUE and
	// FALSE from Ok and Cancel, PlainWidget.class from a history swatch, and a String from the
	// text field of that name.
	if (extra instanceof Point2)
	{
		Container popupContent = (Container) ViewHelper.getAncestor(sender, 1);
		Point2 pixelPos = (Point2) extra;
		PictureLoader bitmapA = (PictureLoader) ((ImageViewer) sender).image;
		// Positions outside the clicked bitmap are ignored.
		if ((pixelPos.x < 0) || (pixelPos.y < 0) || (pixelPos.x >= bitmapA.getRemaining()) || (pixelPos.y >= bitmapA.getFlags()))
		{
			return;
		}
		// The narrow hue strip selects the hue of the shade area.
		if (bitmapA.getRemaining() == 20)
		{
			ImageViewer shadeViewer = (ImageViewer) popupContent.getChild(0);
			bitmapA = (PictureLoader) shadeViewer.image;
			// The clicked row is passed as the hue, since the hue strip built in fire has one row
			// per hue step.
			ColorPicker.fillShades(pixelPos.y, bitmapA);
			shadeViewer.refresh3();  return;
		}
		int sampleValue = bitmapA.getPixel(pixelPos.x, pixelPos.y);
		// One level above the content row is the popup, which applyColor expects.
		this.applyColor((Container) ViewHelper.getAncestor(popupContent, 1), sampleValue, false, true, true, true, true);
		return;
	}
	if (extra == Boolean.TRUE)
	{
		// Ok stores selectedColor as this label's hex text and records it in the history; the
		// label's own action fires last, after the popup is closed.
		super.setTextAndRefresh(this.colorHex(), true, true);
		ColorPicker.addToHistory(this.selectedColor);
		this.handleAction(buttons, sender, Boolean.FALSE);  // Close popup.
		super.fire(0, -1, -1);  return;
	}
	if (extra == Boolean.FALSE)
	{
		((PopupMenu) ViewHelper.getAncestor(sender, 2)).close2(true);  return;
	}
	if (extra == PlainWidget.class)
	{
		// A history swatch sits four levels below the popup, under the swatch grid, the field grid
		// and the content row, and its background color is applied to every view.
		this.applyColor((PopupMenu) ViewHelper.getAncestor(sender, 4), sender.style.colorNormalBackground, true, true, true, true, true);  return;
	}

	// For text fields the sender's parent is the field grid container, and two levels above that
	// is the popup.
	Container popupContent = (Container) ViewHelper.getAncestor(sender, 1);
	PopupMenu popup = (PopupMenu) ViewHelper.getAncestor(popupContent, 2);
	GridLayout popupGrid = (GridLayout) popupContent.layout;

	try
	{
		switch ((String) extra)
		{
			case "A":
			case "R":
			case "G":
			case "B":
			{
				this.applyRgbFields(popupGrid, popup);
			}
			return;
			case "H":
			case "S":
			case "V":
			{
				this.applyHsvFields(popupGrid, popup);
			}
			return;
			case "Hex":
			{
				this.applyColor(popup, Bytes.parseHex(((TextField) popupGrid.getItem(1,10)).describe()), true, true, true, false, true);
			}
			return;
			case "CMYK":
			{
				TextField cmykField = (TextField) popupGrid.getItem(1,11);
				String[] cmyk = StringUtils.split(cmykField.describe(), ',', 4);
				// Missing or non-numeric parts reset the field to the CMYK form of 0 and throw
				// UnsupportedOperationException carrying the old text; that is not an
				// IllegalArgumentException, so the outer catch does not also set the field to "0".
				try
				{
					this.applyColor(popup, ColorRange.cmykToRgb(Integer.parseInt(cmyk[0]), Integer.parseInt(cmyk[1]), Integer.parseInt(cmyk[2]),
					  Integer.parseInt(cmyk[3])), true, true, true, true, false);
					return;
				}
				catch(IllegalArgumentException|IndexOutOfBoundsException x)
				{
					String originalText = cmykField.describe();
					cmykField.withName(ArrayUtils2.toText(ColorRange.rgbToCmyk(0, new int[4])).toString());
					throw new UnsupportedOperationException(originalText);
				}
			}
		}
	}
	catch(IllegalArgumentException x)
	{
		((TextField) sender).withName("0");  throw x;
	}
}

private void
addField(Container popupContent, GridLayout popupGrid, String text, String value)
{
	TextLabel label = (TextLabel) ((TextLabel) (new TextLabel()).setTextAndRefresh(text, true, true));
	popupGrid.addItem(0, label);
	popupContent.add(label, -1);

	TextField sender = (TextField) (new TextField(text.length() == 1 ? (byte) 3 : (byte) 0, (byte) 0));  // Hex and CMYK take letters and commas
	sender.setTextAndRefresh(value, true, true);
	// The label text is registered as the listener extra, so it is the string handleAction
	// switches on; the field goes into column 1 of the row addItem just added for the label.
	sender.setListener(this, text);
	popupContent.add(popupGrid.setItem(1, popupGrid.getRowCount() - 1, sender), -1);
}

public final void
fire(int buttons, int xUnscaled, int yUnscaled)
{
	// Builds the tree whose child positions applyColor and handleAction rely on: content row
	// first, then a divider, then the Ok and Cancel row; reordering children here breaks those
	// lookups.
	PopupMenu popup = new PopupMenu();
	popup.layout = new FlexLayout((byte) 18);
	Container popupContent = new FocusContainer();
	popupContent.layout = new FlexLayout((byte) 2);
	popup.add(popupContent, -1);
	{
		ImageViewer sender = new HandleWidget((byte) 0);
		if (shadeBitmap == null)
		{
			shadeBitmap = PictureLoader.create(10* 15,10* 36, 0, true);
			ColorPicker.fillShades(0, shadeBitmap);

			// The hue strip is 20 wide, the width handleAction tests to tell it from the 150-wide
			// shade area.
			hueBitmap = PictureLoader.create(20,10*36, 0, true);
			PictureLoader bitmap = hueBitmap;
			int[] colors = bitmap.copyPixels(null, true);
			// hueStep is height over 360, which for the 360-row strip is 1, so row y holds hue y
			// at full saturation and brightness across all 20 columns.
			float hueStep = bitmap.getFlags() / 360.0f, hue = 0.0f;
			int w = bitmap.getRemaining(), h = bitmap.getFlags(), pixelIndex = 0;

			for (int y=0; y<h; ++y)
			{
				for (int x=0; x<w; ++x)
				{
					colors[pixelIndex + x] = ColorRange.hsbToRgb(hue, 1.0f, 1.0f);
				}
				hue += hueStep;  pixelIndex += w;
			}
			if (!(bitmap.hasAlpha()))
			{
				bitmap.fromPixels(colors);
			}
		}
		sender.setListener(this, null);
		sender.setImage(shadeBitmap);
		popupContent.add(sender, -1);
	}
	popupContent.add(new Spacer().setPreferredSize(3, 1, false), -1);
	{
		ImageViewer sender = new HandleWidget((byte) 0);
		sender.setImage(hueBitmap);
		sender.setListener(this, null);
		popupContent.add(sender, -1);
	}
	{
		Container popupContent0 = new FocusContainer();
		GridLayout popupGrid = new GridLayout();
		popupContent0.layout = popupGrid;  popupContent.add(popupContent0, -1);
		this.addField(popupContent0, popupGrid, "A", "255");  // A
		{
			DividerLine sender = new DividerLine(1);
			popupGrid.addItem(0, sender);  popupContent0.add(sender, -1);
		}
		this.addField(popupContent0, popupGrid, "R", "255");  // R
		this.addField(popupContent0, popupGrid, "G", "255");  // G
		this.addField(popupContent0, popupGrid, "B", "255");  // B
		{
			DividerLine sender = new DividerLine(1);
			popupGrid.addItem(0, sender);  popupContent0.add(sender, -1);
		}
		this.addField(popupContent0, popupGrid, "H", "0");  // H
		this.addField(popupContent0, popupGrid, "S", "0");  // S
		this.addField(popupContent0, popupGrid, "V", "100");  // V
		{
			DividerLine sender = new DividerLine(1);
			popupGrid.addItem(0, sender);  popupContent0.add(sender, -1);
		}
		this.addField(popupContent0, popupGrid, "Hex", "FFFFFFFF");  // HEX
		this.addField(popupContent0, popupGrid, "CMYK", "100,100,100,100");  // CMYK
		{
			TextLabel label = (TextLabel) ((TextLabel) (new TextLabel()).setTextAndRefresh("Set", true, true));
			popupGrid.addItem(0, label);  popupContent0.add(label, -1);
			popupContent0.add(popupGrid.setItem(1, popupGrid.getRowCount() - 1, new Spacer()), -1);
		}
		{
			TextLabel label = (TextLabel) ((TextLabel) (new TextLabel()).setTextAndRefresh("Last", true, true));
			popupGrid.addItem(0, label);  popupContent0.add(label, -1);
		}
		{
			Container popupContent1 = new FocusContainer();
			popupContent0.add(popupGrid.setItem(1, popupGrid.getRowCount() - 1, popupContent1), -1);
			GridLayout popupGrid1 = new GridLayout(6, 2);
			popupContent1.layout = popupGrid1;
			for (int y=0, h=popupGrid1.getRowCount(); y<h; ++y)
			{
				for (int x=0, w=popupGrid1.columnCount; x<w; ++x)
				{
					PlainWidget sender = new PlainWidget();
					sender.setPreferredSize(20,30, false);
					sender.toolTipMode = 12;
					sender.style.setMargin(2,2, 1,1, false);
					// Each swatch reports PlainWidget.class as its extra, which tells handleAction
					// to apply that swatch's background color.
					sender.setListener(this, PlainWidget.class);
					popupContent1.add(popupGrid1.setItem(x,y, sender), -1);
				}
			}
		}
	}
	{
		DividerLine sender = new DividerLine(1);
		popup.add(sender, -1);
	}
	{
		Container popupContent0 = new FocusContainer();
		popupContent0.layout = new FlexLayout((byte) 5);
		popup.add(popupContent0, -1);
		String text = okLabel, cancelText = cancelLabel;
		// Both buttons are sized to the longer label, Cancel's on a tie, so they come out equally
		// wide.
		if (text.length() <= cancelText.length())
		{
			text = cancelText;
		}
		TextButton sender = new TextButton();
		sender.setTextAndRefresh(okLabel, true, true);
		sender.setSizeText(text);
		sender.setAlignment(2);
		sender.setListener(this, Boolean.TRUE);
		popupContent0.add(sender, -1);
		{
			TextButton cancelButton = new TextButton();
			cancelButton.setTextAndRefresh(cancelLabel, true, true);
			cancelButton.setSizeText(text);
			cancelButton.setAlignment(2);
			cancelButton.setListener(this, Boolean.FALSE);
			popupContent0.add(cancelButton, -1);
		}
	}

{
Container popup0 = popup;
JsonArray history = (JsonArray) ConfigStore.getOrDefault("app", "color_history", new JsonArray());

	// Fill the "Last" swatches from the history, black where it runs out.
	Container popupContent0 = (Container) popup0.getChild(0);
	// Takes the last child at each level, going from the content row to the field grid to the
	// swatch grid.
	popupContent0 = (Container) popupContent0.getChild(popupContent0.childCount() - 1);
	popupContent0 = (Container) popupContent0.getChild(popupContent0.childCount() - 1);
	int end = popupContent0.childCount();
	int value = 0, count = history.size();
	for (int i=0; i<end; ++i)
	{
		int color;
		// With 3 stored colors, swatches 0 to 2 show them and every later swatch shows black.
		if (value >= count)
		{
			color = 0xFF000000;
		}
		else
		{
			color = (Integer) history.getOrDefault(value++, Integer.valueOf(0xFF000000));
		}
		popupContent0.getChild(i).style.setBaseColors(0x123456, color);
	}
}
	popup.showAt(this, 0, 1, true);
	// Runs only after the tree is complete and shown, seeding every field, both handles and the
	// sample from the label's current hex text.
	this.applyColor(popup, Bytes.parseHex(describe()), true, true, true, true, true);
}

public final void
paintContent(Canvas canvas)
{
	canvas.configure(style.getFont());
	int stateMask = canvas.getState();
	int h = canvas.getWidth();
	// The swatch area is twice the height from getWidth, with 2 pixels left as a gap before the
	// text; for h 16 the area is 32 and the swatch 30.
	int w = h << 1, swatchWidth = w - 2;
	int color = Bytes.parseHex(describe());

	if (ColorRange.isOpaque(color))
	{
		canvas.setStyle(color);
		canvas.fillOval(0,0, swatchWidth,h);
	}
	else
	{
		// Two gray halves mark a color that is not opaque.
		int distance = swatchWidth / 2;
		canvas.setStyle(0xFF666666);
		canvas.fillOval(0,0, distance,h);
		canvas.setStyle(0xFF999999);
		canvas.fillOval(distance,0, distance,h);
	}
	canvas.translate(w, 0.0);
	// Restores the style read by getState before painting, so the text is not drawn in the swatch
	// color.
	canvas.setStyle(stateMask);
	super.paintContent(canvas);
}

public final boolean isLongPressEnabled() { return true; }

public final int
measureWidth(Canvas2 image, int w, int maxWidth, int h, int maxHeight)
{
	w = super.measureWidth(image, w,maxWidth, h,maxHeight);
	// Adds twice image.getWidth for the swatch area, matching the translate in paintContent.
	return (image.getWidth() << 1) + w;
}

/**
 * sender is cast to Button, so every widget registered with this listener must be one.
 */
public final void onEvent(int buttons, Object sender, Object extra) { this.handleAction(buttons, (Button) sender, extra); }

}
