package lib;

// Container subclass offering a vertical scrollbar for overflowing components.
public class ScrollContainer2 extends FocusContainer {

	int contentWidth; // Width of the content
	int contentHeight; // Height of the content

	int scrollOffset = 0; // Vertical scroll offset.
	private int thumbLength; // Thumb length, in pixels.

	private int dragStartY = -1;
	private int dragLastY = -1;

	public ScrollContainer2() {
		setCaption("ContainerScrollY");
	}

	@Override
	protected Appearance createStyle() {
		return super.createStyle()
			.setFontNotified("", -1, 12)
			.setColorsNotified(0xFFFFFFFF, 0x00123456, 0xFFCCCCCC, 0x00123456, 0xFFFFFFFF, 0x00123456);
	}

	// Scrolls so that the vertical span [clipY, clipY + clipHeight] comes into view; returns whether it scrolled.
	public boolean ensureVisible(int x, int clipY, int clipWidth, int clipHeight, boolean repaint) {
		int thatY1 = clipY;
		int thatY2 = thatY1 + clipHeight;
		int viewportHeight = getViewportHeight();

		if (clipHeight <= viewportHeight) {
			if (thatY1 < scrollOffset) { // Target starts above the viewport
				scrollOffset = thatY1;
			} else if (thatY2 >= scrollOffset + viewportHeight) {
				// Target ends below the viewport
				scrollOffset = thatY2 - viewportHeight;
			} else
				return false;
		} else { // Taller than the viewport: align its top unless the offset already lies inside it.
			if (scrollOffset < thatY1 || scrollOffset > thatY2) {
				scrollOffset = thatY1;
			} else
				return false;
		}
		if (repaint)
			propagateLayout(this, null);
		return true;
	}

	// Children report their offsets shifted by the scroll position.
	@Override
	public final int getTopOffset(BaseWidget c) { 
		return c == null || c == this ? super.getTopOffset(c) : super.getTopOffset(c) - scrollOffset;
	}

	@Override
	final void setFocused(Panel that) {
		super.setFocused(that);
		if (that.isSelected())
			ensureVisible(that.bounds.x, that.bounds.y, that.getRemaining(), that.getFlags(), true); // only scroll when the panel gets focus
	}

	final void refreshScroll() {
		propagateLayout(this, null);
	}

	@Override
	public void repaintChild(BaseWidget c, Rect dirty) {
		if (dirty.width <= 0)
			return;
		if (c == this) {
			super.repaintChild(c, dirty); // has to call super or infinite loop
			return;
		}
		// Move the dirty region into content coordinates and clip it to the padded bounds.
		Rect r1 = dirty.translate(paddedBounds.x - getScrollInsetX(), paddedBounds.y - scrollOffset);
		Rect r2 = paddedBounds;
		int x1 = r2.x; int y1 = r2.y; int x2 = r2.getRightInclusive(); int y2 = r2.getBottomInclusive(); 
		int w1 = r2.width, h1 = r2.height; 
		if (w1 > 0 && h1 > 0) {
			if (r1.width > 0 && r1.height > 0) {
				int X1 = MathUtils.max(r1.x, x1); int Y1 = MathUtils.max(r1.y, y1);
				int X2 = r1.getRightInclusive();
				int Y2 = r1.getBottomInclusive();
				X2 = MathUtils.min(x2, X2);
				Y2 = MathUtils.min(y2, Y2);
				r1.setBounds(X1, Y1, X2 - X1 + 1, Y2 - Y1 + 1);
			} else {
				r1.setBounds(x1, y1, w1, h1);
			}
		}
		if (parent == null)
			owner.postEvent(dirty);
		else
			parent.repaintChild(c, dirty);
	}

	// Height reserved below the scrolled content.
	public int getHeaderHeight() { 
		return 0;
	}
	
	// Horizontal inset applied to the scrolled content.
	public int getScrollInsetX() {
		return 0;
	}

	public final boolean isOverflowing() {
		return thumbLength == paddedBounds.height ? false : true;
	}

	final int getViewportHeight() {
		return paddedBounds.height - getHeaderHeight();
	}
	
	final int getViewportWidth() {
		return paddedBounds.width - style.fontSize;
	}

	private int computeThumbOffset() {
		return (int) ((getFlags() - style.getVerticalMargin()) / (contentHeight / (double) scrollOffset));
	}

	final void drawArrowButtons(Canvas s, boolean vertical, int x, int y, int w, int h) {
		s.fillOval(x, y, w, h);
		s.setStyle(style.colorDisabled);
		if (PaintMode.skipsDetails(s.getState()))
			return; 
		
		s.setThickness(style.fontSize / 5); // fontSize is the scrollbar width
		if (vertical) {
			if (y > 0) {
				int off = (w - (w - 2)) / 2;
				s.drawRect(x + off, y + off, w - 2, w - 2);
				s.drawRect(x + off, y + h - (w - 2), w - 2, w - 2);
			}
		} else if (x > 0) {
			int off = (h - (h - 2)) / 2;
			s.drawRect(x + off, y + off, h - 2, h - 2);
			s.drawRect(x + w - (h - 2), y + off, h - 2, h - 2);
		}
	}

	void drawScrollbar(Canvas s) {
		int i = getViewportWidth() + style.offsetLeft;
		s.setStyle(style.colorNormal);
		s.fillOval(i, style.marginTop, style.fontSize, getFlags() - style.getVerticalMargin());
		s.setStyle(style.colorSelected);
		drawArrowButtons(s, true, i, computeThumbOffset(), style.fontSize, thumbLength);
	}

	@Override
	public final void paintContent(Canvas s) {
		Object s_offset = s.getHandle();
		s.moveTo(paddedBounds.width, paddedBounds.height);
		s.translate(-getScrollInsetX(), -scrollOffset);
		super.paintContent(s);
		s.attach(s_offset);
		if (style.fontSize > 0)
			drawScrollbar(s);
	}

	@Override
	protected final void dispatchPoint(BaseWidget c, Canvas2 g) {
		if (c == this || !(layout instanceof AbsoluteLayout) && (parent == null || getHeaderHeight() <= 0))
			super.dispatchPoint(c, g);
		else
			measureContent(false, g, new Rect(0, 0, getRemaining(), getFlags()), (byte) 3, (byte) 3, prefWidth, prefHeight);
	}

	// Measures the children unbounded along the scrolled axes, then fits the container to the proposed space.
	protected void measureContent(boolean layout, Canvas2 g, Rect proposed, byte modeX, byte modeY, int inclWidth, int inclHeight) {
		int availWidth = inclWidth < 0 ? proposed.width : inclWidth;
		int availHeight = inclHeight < 0 ? proposed.height : inclHeight;
		int fontSize = style.fontSize;
		int headerHeight = getHeaderHeight();
		
		if (layout && !isLayoutDirty() && (this.layout instanceof AbsoluteLayout || (parent != null && headerHeight > 0))) {
			propagateLayout(this, null);
		} else {
			if (getHeaderHeight() > 0)
				proposed.setWidth(Integer.MAX_VALUE); 
			else
				proposed.setWidth(availWidth - fontSize);
			if (style.fontSize > 0) {
				proposed.setHeight(Integer.MAX_VALUE);
			} else
				proposed.setHeight(availHeight - headerHeight);
			super.layoutChildren(g, proposed);
			contentWidth = proposed.width; // Commit values.
			contentHeight = proposed.height;
		}

		if (inclWidth >= 0)
			proposed.setWidth(inclWidth);
		else if (parent == null)
			proposed.setWidth(availWidth);
		else switch (modeX) {
		case 2:
		case 3: // Take provided only
			proposed.setWidth(availWidth);
			break;
		default:
			// Leave room for the scrollbar, drawn between width - fontSize and width.
			proposed.setWidth(MathUtils.min(contentWidth + fontSize, availWidth));
		}

		if (inclHeight >= 0)
			proposed.setHeight(inclHeight);
		else if (parent == null)
			proposed.setHeight(availHeight);
		else switch (modeY) {
		case 2:
		case 3: // Take provided only
			proposed.setHeight(availHeight);
			break;
		default:
			proposed.setHeight(MathUtils.min(contentHeight + headerHeight, availHeight));
		}

		scrollOffset = 0;
		int trackLength = proposed.height - headerHeight;
		
		if (contentHeight < proposed.height) {
			thumbLength = trackLength;
			return;
		}

		thumbLength = (int) (trackLength / (contentHeight / (float) trackLength));
		// Repaint the scrollbar strip and, if present, the header.
		super.repaintChild(this, new Rect(getRemaining() - style.fontSize,
			0, style.fontSize,  getFlags()));
		if (getHeaderHeight() > 0)
			super.repaintChild(this, new Rect(0, getFlags() - getHeaderHeight(), getRemaining(), getHeaderHeight()));
	}

	@Override
	protected final void layoutContent(Canvas2 g, Rect r, byte modeX, byte modeY, int inclWidth, int inclHeight) {
		measureContent(true, g, r, modeX, modeY, inclWidth, inclHeight);
	}

	private boolean scrollByStep(boolean up, int percent) {
		int viewHeight = getViewportHeight();
		if (contentHeight <= viewHeight)
			return false;
		int step = Concurrency.scaleIntByPercent(viewHeight, percent);
		if (up) {
			if (scrollOffset != 0) {
				scrollOffset = MathUtils.max(0, scrollOffset - step);
			} else
				return false;
		} else {
			if (scrollOffset + viewHeight >= contentHeight)
				return false;
			scrollOffset =
				MathUtils.min(scrollOffset + step, contentHeight - viewHeight);
		}
		propagateLayout(this, null); // redraw all
		return true;
	}

	@Override
	public final boolean supportsFlags(int direction, boolean changePage, boolean bubbling) {
		if (super.supportsFlags(direction, changePage, bubbling))
			return true;
		switch (direction) {
		case 1: return scrollByStep(true, 10);
		case 2: return scrollByStep(false, 10);
		case 5: return scrollByStep(true, 100);
		case 6: return scrollByStep(false, 100);
		default: return false;
		}
	}

	// Handles scrollbar presses, thumb drags and wheel scrolling; y is passed on shifted by the scroll offset.
	@Override
	protected boolean dispatchInput(int type, int keyCode, int scanCode, int modifierMask, int y) {
		if (type <= 1 || contentHeight <= getViewportHeight())
			return super.dispatchInput(type, keyCode, scanCode, modifierMask, y + scrollOffset);
		
		switch (type) {
		case 2: // Press on the scrollbar strip
			if (modifierMask - getScrollInsetX() > getRemaining() - style.fontSize - style.offsetRight) {
				dragStartY = y;
				dragLastY = y;
				return true;
			}
			break;
		case 4: // Release
			if (dragStartY > 0)
				if (dragStartY == y) { // Click without drag: page towards it
					dragStartY = -1;
					int i = computeThumbOffset();
					int j = i + thumbLength;
					if (y < i)
						scrollByStep(true, 100);
					else if (y > j)
						scrollByStep(false, 100);
					return true;
				} else {
					dragStartY = -1;
					return true;
				}
			break;
		case 3: // Drag thumb
			if (dragStartY > 0) {
				int trackLength = getViewportHeight();
				float ratio = (trackLength - getHeaderHeight()) / (float) (y - dragLastY);
				scrollOffset += contentHeight / ratio;
				scrollOffset = MathUtils.max(0, MathUtils.min(scrollOffset, contentHeight - trackLength));
				dragLastY = y;
				propagateLayout(this, null);
				return true;
			}
			break;
		case 5: // Wheel, when no child handled it.
			if (super.dispatchInput(type, keyCode, scanCode, modifierMask, y + scrollOffset))
				return true;
			return scrollByStep(scanCode < 0, 10);
		}
		return super.dispatchInput(type, keyCode, scanCode, modifierMask, y + scrollOffset);
	}

}
