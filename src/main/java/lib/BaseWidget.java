/*
 * Base for widgets that keep an outer bounds and an inner paddedBounds content rect, lay
 * themselves out, and paint a background, a border and their content. layout and layoutAt turn a
 * proposed rect into both rects, using the abstract measure methods through layoutContent, and
 * report the previous content rect to onBoundsChanged. propagateLayout then walks up the parent
 * chain, repainting each level. markDirtyFrom sends dirty marks up the same chain, and
 * updateBounds sends repaint regions to the parent's repaintChild. All style values start from one
 * stylesheet, loaded once and shared by every instance.
 */
package lib;

public abstract class BaseWidget extends BoardRules implements Canvas2 {
	/*
	 * bounds covers the whole widget; paddedBounds is the content area inside the style's offsets.
	 */

	private static JsonObject prefs = ViewHelper.loadStyleSheet();

	public Container parent = null;
	public boolean visible = true;
	public boolean enabled = true;

	public int prefWidth = -1; // Preferred width, negative when unset
	int prefHeight = -1; // Preferred height, negative when unset

	public final Rect bounds = new PaddingBox().setBounds(0, 0, 0, 0);
	public final Rect paddedBounds = new PaddingBox().setBounds(0, 0, 0, 0);

	/**
	 * Starts true, so the first call to layout always does the full work instead of comparing
	 * against the cached values below.
	 */
	private boolean layoutDirty = true;
	private int lastPrefWidth, lastPrefHeight;
	/**
	 * Cache for layout's skip test; through saveLayoutState's argument order, lastWidth holds the
	 * proposed width, lastHeight the x mode, lastMinWidth the proposed height and lastMinHeight
	 * the y mode.
	 */
	private int lastX, lastY, lastWidth, lastHeight, lastMinWidth, lastMinHeight;

	private String caption = null;
	public final Appearance style;

	/**
	 * A null caption applies the stylesheet's default entry; setCaption applies it again with the
	 * caption's own entry.
	 */
	public BaseWidget() { 
		style = createStyle();
		style.applyStyle(prefs, null, false);
	}

	// Whether the widget is drawn in its selected state.
	protected abstract boolean isSelected();

	final void draw(Canvas s) {
		int clipX = this.bounds.x, clipY = this.bounds.y, clipWidth = this.bounds.width;
		// Disabled widgets, and widgets outside the canvas's region, are not painted at all and
		// return before any style is set.
		boolean doCallback = enabled && s.intersects(clipX, clipY, clipWidth, this.bounds.height);

		if (!doCallback)
			return;

		int borderArcW;
		int borderArcH;
		Appearance style = this.style;
		int borderColor, outlineColor;
		double initX = s.offsetX;
		double initY = s.offsetY;
		// The colour choice below uses visible, held in this local named enabled; the enabled
		// field was already tested above.
		boolean enabled = this.visible;
		boolean selected = this.isSelected();
		int marginLeft = this.bounds.x + style.marginLeft;
		int marginTop = this.bounds.y + style.marginTop;
		int marginWidth = this.bounds.width - (style.marginLeft + style.marginRight);
		int marginHeight = this.bounds.height - style.getVerticalMargin();

		if (selected) {
			s.setStyle(style.colorSelectedBackground);
		} else {
			if (enabled) {
				s.setStyle(style.colorNormalBackground);
			} else
				s.setStyle(style.colorDisabledBackground);
		}

		if (PaintMode.fillsBackground(s.getState()))
			s.fillOval(marginLeft, marginTop, marginWidth, marginHeight);

		borderArcW = style.borderArcWidth;
		borderArcH = style.borderArcHeight;
		borderColor = style.borderColor;
		outlineColor = style.borderColorShadow;

		// The border is drawn in every paint mode, whereas the background fill depends on the
		// canvas state.
		Appearance.drawBorder(s, this.bounds.x + style.marginLeft, this.bounds.y + style.marginTop,
			this.bounds.width - (style.marginLeft + style.marginRight),
			this.bounds.height - style.getVerticalMargin(), borderArcW, borderArcH, style.borderSize, borderColor,
			outlineColor, style.marginRight, style.marginBottom);
		// selected is considered before enabled, to have a distinct show for active disabled views.
		if (selected)
			s.setStyle(style.colorSelected);
		else if (enabled)
			s.setStyle(style.colorNormal);
		else
			s.setStyle(style.colorDisabled);
		// paintContent works in coordinates relative to the content area, so (0,0) is the top-left
		// of paddedBounds.
		s.translate(this.paddedBounds.x, this.paddedBounds.y);
		paintContent(s);

		// Restore the original translation.
		s.translate(initX - s.offsetX, initY - s.offsetY);
	}

	// Repaints the given region (the whole bounds when null) through the parent, or through itself when it is the root.
	void updateBounds(Rect dirty) {
		if (dirty == null)
			dirty = this.bounds.copy();
		// A widget without a parent is treated as the root and must be a Container, otherwise this
		// cast throws.
		if (parent == null)
			((Container) this).repaintChild(this, dirty);
		else
			parent.repaintChild(this, dirty);
	}

	final void markLayoutDirty() {
		this.layoutDirty = true;
	}
	
	final boolean isLayoutDirty() {
		return layoutDirty;
	}

	private void setLastPosition(int gridX, int gridY) {
		lastX = gridX;
		lastY = gridY;
	}

	private void saveLayoutState(int gridX, int gridY, int proposedWidth, int proposedHeight, int lastMinWidth, int lastMinHeight) {
		lastPrefWidth = prefWidth;
		lastPrefHeight = prefHeight;
		setLastPosition(gridX, gridY);
		lastWidth = proposedWidth;
		lastHeight = proposedHeight;
		this.lastMinWidth = lastMinWidth;
		this.lastMinHeight = lastMinHeight;
	}
	

	// Lays the widget out, skipping the work when it is clean and the constraints did not change.
	final void layout(Canvas2 g, int gridX, int gridY, int proposedWidth, byte modeX, int proposedHeight, byte modeY) {

		if (layoutDirty) {
			// Sizes and modes are cached in the positional order described at the fields, and the
			// skip test below reads them back in that order.
			saveLayoutState(gridX, gridY, proposedWidth, modeX, proposedHeight, modeY);
		} else {
			// Returns early only if the preferred sizes and position match the cache, and each
			// axis without a positive preferred size also kept the same proposed size and mode.
			boolean layoutChanged = lastPrefWidth == prefWidth &&
			lastPrefHeight == prefHeight &&
			(prefWidth > 0 || lastWidth == proposedWidth && lastHeight == modeX) && 
			(prefHeight > 0 || lastMinWidth == proposedHeight && lastMinHeight == modeY)
			&& lastX == gridX && lastY == gridY;
			if (layoutChanged) {
				return;
			}
			saveLayoutState(gridX, gridY, proposedWidth, modeX, proposedHeight, modeY);
		}
		updateBounds(null); // Repaint with the old bounds.

		// Example: gridX 10 with offsetLeft 4 gives a content x of 14; its width is the proposed
		// width minus the style's horizontal inset.
		Rect contentRect = new Rect(gridX + style.offsetLeft, gridY + style.offsetTop,
			proposedWidth - style.getHorizontalInset(), proposedHeight - style.getVerticalInset());

		layoutContent(g, contentRect, modeX, modeY, prefWidth - style.getHorizontalInset(),
			prefHeight - style.getVerticalInset());

		// Swap: paddedBounds takes the new content rect, contentRect keeps the previous padded bounds.
		Rect padded = paddedBounds;
		Rect r2 = contentRect;
		int denormalized = r2.x;
		int y = r2.y;
		int width = r2.width;
		int height = r2.height;
		// After this swap, contentRect holds the old padded bounds, so the comparison and the
		// callback below see the previous geometry.
		r2.setBounds(padded);
		padded.setBounds(denormalized, y, width, height);

		// The outer bounds are rebuilt from the laid-out content rect, so a width that
		// layoutContent clamped is also reflected in bounds.
		this.bounds.setBounds(paddedBounds.x - style.offsetLeft, paddedBounds.y - style.offsetTop,
			paddedBounds.width + style.getHorizontalInset(), paddedBounds.height + style.getVerticalInset());

		layoutDirty = false;
		// The callback fires only when the content rect actually moved or resized; it receives the
		// old values.
		if (!contentRect.equals(paddedBounds))
			this.onBoundsChanged(contentRect.x, contentRect.y, contentRect.width, contentRect.height);
		propagateLayout(this, null);
	}

	

	final void layoutAt(Canvas2 g, int x, int y, int width, int height, boolean repaint) {
		// Containers always go through the full layout with mode 3 on both axes, and do nothing at
		// all when repaint is false.
		if (this instanceof Container) {
			if (repaint) {
				layoutDirty = true;
				layout(g, x, y, width, (byte) 3, height, (byte) 3);
			}
			return;
		}

		Rect r = paddedBounds.copy(); // previous bounds, reported to onBoundsChanged

		// Mode 3 is cached, so a later layout call with the same values on a clean widget is
		// skipped.
		saveLayoutState(x, y, width, 3, height, 3);

		bounds.setBounds(x, y, width, height);
		paddedBounds.setBounds(x + style.offsetLeft, y + style.offsetTop,
			width - style.getHorizontalInset(), height - style.getVerticalInset());

		if (repaint)
			this.onBoundsChanged(r.x, r.y, r.width, r.height);
		// Repaint parent
		propagateLayout(this, null);
	}

	// Moves the widget without measuring it again.
	public final void setPosition(int x, int y, boolean clipped) {
		// The sizes stay as they were and only the location of both rects moves, keeping the style
		// offsets between them.
		setLastPosition(x, y);
		Rect r = paddedBounds.copy();
		bounds.setLocation(x, y);
		paddedBounds.setLocation(x + style.offsetLeft, y + style.offsetTop);
		if (clipped)
			this.onBoundsChanged(r.x, r.y, r.width, r.height);
		// Repaint parent
		propagateLayout(this, null);
	}

	protected abstract void paintContent(Canvas s);

	protected abstract int measureWidth(Canvas2 g, int proposed, int modeX, int height, int modeY);

	protected abstract int measureHeight(Canvas2 g, int width, int modeX, int proposed, int modeY);

	protected Appearance createStyle() {
		return new Appearance(this);
	}

	// Sets the caption and applies its stylesheet entry.
	public final BaseWidget setCaption(String caption) {
		this.caption = caption;
		style.applyStyle(prefs, caption, false);
		return this;
	}

	@Override
	public final String getTitle() {
		return caption;
	}

	@Override
	public String toString() {
		// A null caption prints as "null", followed by the identity hash in hex.
		return new StringBuilder(String.valueOf(caption)).append("@").append(Bytes.toHex(hashCode())).toString();
	}

	public BaseWidget setVisibleAndRefresh(boolean visible, boolean flattenChanges, boolean flattenTree) {
		// Nothing happens when the value is unchanged; flattenChanges takes precedence and also
		// propagates layout, while flattenTree alone only repaints.
		if (this.visible != visible) {
			this.visible = visible;
			if (flattenChanges)
				this.updateParent(true);
			else if (flattenTree)
				this.updateParent(false);
		}
		return this;
	}

	public BaseWidget setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	// bounds.width
	@Override
	public final int getRemaining() {
		return bounds.width;
	}

	// bounds.height
	@Override
	public final int getFlags() {
		return bounds.height;
	}

	// Assumes it has parent
	public int getLeftOffset(BaseWidget c) {
		// Recursive: each level adds its own bounds.x, and the root container's getLeftOffset ends
		// the sum; a null argument starts the walk with this widget.
		if (c == null)
			return bounds.x + parent.getLeftOffset(this);
		return bounds.x + parent.getLeftOffset(c);
	}

	// Assumes it has parent
	public int getTopOffset(BaseWidget c) {
		if (c == null)
			return bounds.y + parent.getTopOffset(this);
		return bounds.y + parent.getTopOffset(c);
	}

	protected boolean containsPoint(int x, int y) {
		Rect r = bounds;
		// The left and top edges count as inside; the right and bottom edges do not.
		return y >= r.y && x >= r.x && y < r.getBottom() && x < r.getRight();
	}

	public final BaseWidget setPreferredSize(int width, int height, boolean then) {
		boolean changed = false;
		if (width != prefWidth) {
			prefWidth = width;
			changed = true;
		}

		if (height != prefHeight) {
			prefHeight = height;
			changed = true;
		}
		// The tree is marked dirty only when requested and when at least one dimension actually
		// differs.
		if (then && changed)
			markDirtyFrom(this);
		return this;
	}

	public void propagateLayout(BaseWidget caller, Rect r1) {
		// The walk stops at the root or at the first disabled widget; only the first level
		// repaints the given region, and the levels above repaint their whole bounds.
		if (parent != null && enabled) {
			this.updateBounds(r1);
			parent.propagateLayout(caller, null);
		}
	}

	public void updateParent(boolean dirty) {
		if (parent == null)
			return;
		updateBounds(null);
		// The widget always repaints its current bounds; the parent chain is walked only when
		// dirty is set.
		if (dirty)
			parent.propagateLayout(this, null);
	}

	/**
	 * Each ancestor up to the root is marked dirty, so the next layout of the root will not take
	 * the early return in layout.
	 */
	protected void markDirtyFrom(BaseWidget c) {
		layoutDirty = true;
		if (parent == null)
			return;
		parent.markDirtyFrom(c);
	}

	public final void refresh() {
		markDirtyFrom(this);
	}

	protected boolean isScrollable() {
		return false;
	}

	// Measures along the axes without an included size and fits the proposed rect according to the modes.
	protected void layoutContent(Canvas2 g, Rect proposed, byte modeX, byte modeY, int inclWidth, int inclHeight) {
		// A non-negative preferred size fixes that axis; scrollable widgets are still measured so
		// they can size their scroll content.
		if (inclWidth >= 0) {
			if (isScrollable()) {
				if (inclHeight >= 0)
					measureWidth(g, inclWidth, 3, inclHeight, 3);
				else
					measureWidth(g, inclWidth, 3, proposed.height, modeY);
			}
			 proposed.setWidth(inclWidth);
		} else {
			int tempWidth = measureWidth(g, proposed.width, modeX, inclHeight >= 0 ? inclHeight : proposed.height, modeY);
			// Example: measured 120 against a proposed 100 gives 100 in mode 1 and 120 in mode 2;
			// any other mode keeps the proposed 100.
			switch (modeX) {
			case 1:
				proposed.setWidth(MathUtils.min(tempWidth, proposed.width));
				break;
			case 2:
				proposed.setWidth(MathUtils.max(tempWidth, proposed.width));
			}
		}
		if (inclHeight >= 0) {
			if (isScrollable()) {
				measureHeight(g, inclWidth >= 0 ? inclWidth : proposed.width, modeX, proposed.height, modeY);
			}
			proposed.setHeight(inclHeight);
		} else {
			// The height is measured against the width just settled, or the preferred width when
			// there is one.
			int tempHeight = measureHeight(g, inclWidth >= 0 ? inclWidth : proposed.width, modeX, proposed.height, modeY);
			switch (modeY) {
			case 1:
				proposed.setHeight(MathUtils.min(tempHeight, proposed.height));
				break;
			case 2:
				proposed.setHeight(MathUtils.max(tempHeight, proposed.height));
			}
		}
	}

	// Rescales the style metrics by the ratio of the screen dpi to the stylesheet's design dpi.
	protected void applyDesignScale() {
		float dpi = ViewHelper.getRootWindow(this).getHeight();
		float designDpi;
		// Without a positive design_dpi the shared static scale keeps its earlier value; because
		// it is static, it affects every Appearance.
		if ((designDpi = (Float) prefs.getOrDefault("design_dpi", 0.0F)) > 0.0F)
			Appearance.scale = dpi / designDpi;
		if (Appearance.scale != 1.0F) {
			style.fontCache = null;
			// Example: scale 2.0 turns fontSize 10 into 20, and the result is never below
			// font_min, which defaults to 8.
			style.fontSize = MathUtils.max(((Integer) prefs.getOrDefault("font_min", Integer.valueOf(8))).intValue(),
				Math.round(style.fontSize * Appearance.scale));
			style.spacingX = Math.round(style.spacingX * Appearance.scale);
			style.spacingY = Math.round(style.spacingY * Appearance.scale);
			style.indentX = Math.round(style.indentX * Appearance.scale);
			style.indentY = Math.round(style.indentY * Appearance.scale);
			style.marginLeft = Math.round(style.marginLeft * Appearance.scale);
			style.marginRight = Math.round(style.marginRight * Appearance.scale);
			style.marginTop = Math.round(style.marginTop * Appearance.scale);
			style.marginBottom = Math.round(style.marginBottom * Appearance.scale);
			style.updateMetrics();
		}
	}
	
	protected void onCreate() {
	}
	
	protected void onDestroy() {
	}
	
	protected void onShow() {
	}
	
	public void onFocusLost() {
	}
	
	protected void onFocusGained() {
	}
	
	/**
	 * Called when a layout leaves the widget with bounds different from the previous ones, which are passed in.
	 */
	public void onBoundsChanged(int leftOffset, int topPadding, int areaWidth, int areaHeight) {
	}

	public void updateState(boolean dirty, boolean relayout) {
		// Returns without doing anything while style is still unset.
		if (style == null)
			return;
		if (dirty)
			markDirtyFrom(this);
		else if (relayout)
			propagateLayout(this, null);
	}

}
