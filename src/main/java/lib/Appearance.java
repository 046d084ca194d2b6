package lib;

/**
 * The style of a widget: colours for the normal, selected and disabled states, border, margins, paddings, spacing
 * and font. Sides are given in the order (top, bottom, left, right); -1 keeps a size as it is, and the colour
 * 0x123456 means unset (the widget draws with its parent's colour, or draws nothing).
 * A trailing {@code true} argument makes the widget lay out or repaint again.
 */
public final class Appearance
{
	/**Ratio of the screen dpi to the stylesheet's design dpi.*/
	public static float scale = 1;

	private final BaseWidget owner;

	public int colorNormal = 0x123456, colorSelected = 0x123456, colorDisabled = 0x123456;
	public int colorNormalBackground = 0x123456, colorSelectedBackground = 0x123456, colorDisabledBackground = 0x123456;

	public int borderColor = 0x123456, borderColorShadow = 0x123456;
	public int borderSize, borderArcWidth, borderArcHeight;

	public int marginTop, marginBottom, marginLeft, marginRight;
	public int paddingTop, paddingBottom, paddingLeft, paddingRight;
	/**Margin + border + padding of each side, see {@link #updateMetrics()}.*/
	public int offsetTop, offsetBottom, offsetLeft, offsetRight;
	/**Horizontal margin (left + right).*/
	public int margin;

	public int spacingX, spacingY, indentX, indentY;

	public String fontFamily = "Dialog";
	public int fontStyle = 0;
	public int fontSize = 12;
	/**The font made from family, style and size, null until asked for.*/
	public FontLoader fontCache;

	public Appearance(BaseWidget owner)
	{
		this.owner = owner;
	}

	/**Recomputes the offsets from margins, border and paddings.*/
	public final void updateMetrics()
	{
		offsetTop = marginTop + borderSize + paddingTop;
		offsetBottom = marginBottom + borderSize + paddingBottom;
		offsetLeft = marginLeft + borderSize + paddingLeft;
		offsetRight = marginRight + borderSize + paddingRight;
		margin = marginLeft + marginRight;
	}

	public final int getVerticalMargin()
	{
		return marginTop + marginBottom;
	}

	public final int getHorizontalInset()
	{
		return offsetLeft + offsetRight;
	}

	public final int getVerticalInset()
	{
		return offsetTop + offsetBottom;
	}

	/**The font of the style.*/
	public final FontLoader getFont()
	{
		if (fontCache == null)
			fontCache = FontLoader.createFont(fontFamily, false, "Dialog", fontStyle, fontSize);
		return fontCache;
	}

	/**The text colour for the state.*/
	public final int pickColor(boolean enabled, boolean selected)
	{
		if (selected)
			return colorSelected;
		return enabled ? colorNormal : colorDisabled;
	}

	/**The normal text colour.*/
	public final int getColor()
	{
		return colorNormal;
	}

	private void notifyOwner(boolean notify, boolean relayout)
	{
		if (notify && owner != null)
			owner.updateState(relayout, !relayout);
	}

	private static int keep(int value, int current)
	{
		return value == -1 ? current : value;
	}

	/**Sets the margins (top, bottom, left, right).*/
	public final Appearance setMargin(int top, int bottom, int left, int right, boolean notify)
	{
		marginTop = keep(top, marginTop);
		marginBottom = keep(bottom, marginBottom);
		marginLeft = keep(left, marginLeft);
		marginRight = keep(right, marginRight);
		updateMetrics();
		notifyOwner(notify, true);
		return this;
	}

	/**Sets the paddings (top, bottom, left, right).*/
	public final Appearance setPadding(int top, int bottom, int left, int right, boolean notify)
	{
		paddingTop = keep(top, paddingTop);
		paddingBottom = keep(bottom, paddingBottom);
		paddingLeft = keep(left, paddingLeft);
		paddingRight = keep(right, paddingRight);
		updateMetrics();
		notifyOwner(notify, true);
		return this;
	}

	/**Sets the text and background colours of the normal, selected and disabled states.*/
	public final Appearance setColors(int normal, int normalBackground, int selected, int selectedBackground, int disabled,
		int disabledBackground, boolean notify)
	{
		colorNormal = normal;
		colorNormalBackground = normalBackground;
		colorSelected = selected;
		colorSelectedBackground = selectedBackground;
		colorDisabled = disabled;
		colorDisabledBackground = disabledBackground;
		notifyOwner(notify, false);
		return this;
	}

	public final Appearance setColors(int normal, int normalBackground, int selected, int selectedBackground, int disabled,
		int disabledBackground)
	{
		return setColors(normal, normalBackground, selected, selectedBackground, disabled, disabledBackground, false);
	}

	public final Appearance setColorsNotified(int normal, int normalBackground, int selected, int selectedBackground,
		int disabled, int disabledBackground)
	{
		return setColors(normal, normalBackground, selected, selectedBackground, disabled, disabledBackground, true);
	}

	/**Sets one text and one background colour for every state, and repaints.*/
	public final Appearance setBaseColors(int color, int background)
	{
		return setColors(color, background, color, background, color, background, true);
	}

	/**Sets the border size and colour, and lays out again.*/
	public final Appearance setBorderAndColor(int size, int color)
	{
		return setBorder(size, color, borderColorShadow, true);
	}

	public final Appearance setBorder(int size, int color, int shadow, boolean notify)
	{
		borderSize = keep(size, borderSize);
		borderColor = color;
		borderColorShadow = shadow;
		updateMetrics();
		notifyOwner(notify, true);
		return this;
	}

	public final Appearance setBorderNotified(int size, int color, int shadow)
	{
		return setBorder(size, color, shadow, true);
	}

	/**Sets the font; a null or empty family and -1 keep the current value.*/
	public final Appearance setFont(String family, int style, int size, boolean notify)
	{
		if (family != null && family.length() > 0)
			fontFamily = family;
		fontStyle = keep(style, fontStyle);
		fontSize = keep(size, fontSize);
		fontCache = null;
		notifyOwner(notify, true);
		return this;
	}

	public final Appearance setFontNotified(String family, int style, int size)
	{
		return setFont(family, style, size, true);
	}

	/**Copies every value of the other style.*/
	public final Appearance copyFrom(Appearance o)
	{
		colorNormal = o.colorNormal;
		colorSelected = o.colorSelected;
		colorDisabled = o.colorDisabled;
		colorNormalBackground = o.colorNormalBackground;
		colorSelectedBackground = o.colorSelectedBackground;
		colorDisabledBackground = o.colorDisabledBackground;
		borderColor = o.borderColor;
		borderColorShadow = o.borderColorShadow;
		borderSize = o.borderSize;
		borderArcWidth = o.borderArcWidth;
		borderArcHeight = o.borderArcHeight;
		marginTop = o.marginTop;
		marginBottom = o.marginBottom;
		marginLeft = o.marginLeft;
		marginRight = o.marginRight;
		paddingTop = o.paddingTop;
		paddingBottom = o.paddingBottom;
		paddingLeft = o.paddingLeft;
		paddingRight = o.paddingRight;
		spacingX = o.spacingX;
		spacingY = o.spacingY;
		indentX = o.indentX;
		indentY = o.indentY;
		fontFamily = o.fontFamily;
		fontStyle = o.fontStyle;
		fontSize = o.fontSize;
		fontCache = o.fontCache;
		updateMetrics();
		return this;
	}

	private static int intOf(JsonObject entry, String key, int current)
	{
		final Object v = entry.get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		if (v instanceof String && ((String) v).startsWith("#"))
			return (int) Long.parseLong(((String) v).substring(1), 16);
		return current;
	}

	/**Applies the stylesheet entry of the caption: an object whose keys are the names of this class's fields.*/
	public final Appearance applyStyle(JsonObject sheet, String caption, boolean notify)
	{
		final Object o;
		if (sheet == null || caption == null || !((o = sheet.get(caption)) instanceof JsonObject))
			return this;
		final JsonObject e = (JsonObject) o;
		colorNormal = intOf(e, "colorNormal", colorNormal);
		colorSelected = intOf(e, "colorSelected", colorSelected);
		colorDisabled = intOf(e, "colorDisabled", colorDisabled);
		colorNormalBackground = intOf(e, "colorNormalBackground", colorNormalBackground);
		colorSelectedBackground = intOf(e, "colorSelectedBackground", colorSelectedBackground);
		colorDisabledBackground = intOf(e, "colorDisabledBackground", colorDisabledBackground);
		borderColor = intOf(e, "borderColor", borderColor);
		borderColorShadow = intOf(e, "borderColorShadow", borderColorShadow);
		borderSize = intOf(e, "borderSize", borderSize);
		borderArcWidth = intOf(e, "borderArcWidth", borderArcWidth);
		borderArcHeight = intOf(e, "borderArcHeight", borderArcHeight);
		marginTop = intOf(e, "marginTop", marginTop);
		marginBottom = intOf(e, "marginBottom", marginBottom);
		marginLeft = intOf(e, "marginLeft", marginLeft);
		marginRight = intOf(e, "marginRight", marginRight);
		paddingTop = intOf(e, "paddingTop", paddingTop);
		paddingBottom = intOf(e, "paddingBottom", paddingBottom);
		paddingLeft = intOf(e, "paddingLeft", paddingLeft);
		paddingRight = intOf(e, "paddingRight", paddingRight);
		spacingX = intOf(e, "spacingX", spacingX);
		spacingY = intOf(e, "spacingY", spacingY);
		indentX = intOf(e, "indentX", indentX);
		indentY = intOf(e, "indentY", indentY);
		if (e.get("fontFamily") instanceof String)
			fontFamily = (String) e.get("fontFamily");
		fontStyle = intOf(e, "fontStyle", fontStyle);
		fontSize = intOf(e, "fontSize", fontSize);
		fontCache = null;
		updateMetrics();
		notifyOwner(notify, true);
		return this;
	}

	/**Draws a border of the size inside the rectangle, and a shadow of the colour in the right and bottom margins.*/
	public static void drawBorder(Canvas s, int x, int y, int w, int h, int arcWidth, int arcHeight, int size, int color,
		int shadow, int marginRight, int marginBottom)
	{
		final int saved = s.getState();
		if ((marginRight > 0 || marginBottom > 0) && !PaintMode.skipsDetails(shadow))
		{
			s.setStyle(shadow);
			if (marginRight > 0)
				s.fillOval(x + w, y + marginBottom, marginRight, h);
			if (marginBottom > 0)
				s.fillOval(x + marginRight, y + h, w, marginBottom);
			s.setStyle(saved);
		}
		if (size > 0 && !PaintMode.skipsDetails(color))
		{
			s.setStyle(color);
			for (int i = 0; i < size; i++)
			{
				if (arcWidth > 0 || arcHeight > 0)
					s.drawOval(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i, arcWidth, arcHeight);
				else
					s.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
			}
			s.setStyle(saved);
		}
	}

	/**Draws a frame: the same as {@link #drawBorder}.*/
	public static void drawFrame(Canvas s, int x, int y, int w, int h, int arcWidth, int arcHeight, int size, int color,
		int shadow, int marginRight, int marginBottom)
	{
		drawBorder(s, x, y, w, h, arcWidth, arcHeight, size, color, shadow, marginRight, marginBottom);
	}
}
