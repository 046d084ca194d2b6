package lib;

public class ScrollContainer extends ScrollContainer2
{
	// <editor-fold defaultstate="collapsed" desc="Fields">
	/**The scroll offsets;used for making scroll computations.*/
	public int scrollOffset2 = 0;
	/**The thumb size.*/
	private int thumbSize;
	/**Stores the position when a dragging start occurs.*/
	private int dragStart = -1;
	/**Stores last drag position;used to compute divisionfactor.*/
	private int dragLast = -1;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public ScrollContainer()
	{
		setCaption("ContainerScrollXY");
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	// <editor-fold defaultstate="collapsed" desc="Overriden Methods">
	/**{@inheritDoc}*/
	@Override
	final public boolean ensureVisible(int componentY0,int componentY1,int componentH,int componentW,boolean allowPadding)
	{
		final boolean flag;
		// The call to super always passes allowPadding as false. The flag records whether super
		// changed anything.
		flag = super.ensureVisible(componentY0,componentY1,componentH,componentW,false);
		final int component0,component1; // Start and end positions of the component...
		component0 = componentY0;
		component1 = componentY0 + componentH;
		final int width;
		width = getViewportWidth();
		// When the item is wider than the viewport, its start is aligned unless the viewport
		// already begins inside it. A smaller item is scrolled by the least amount: with offset 0,
		// width 100 and an item spanning 150 to 180, the offset becomes 80.
		if(componentH > width) // Item is bigger than the viewport...
		{
			if(scrollOffset2 >= component0 && scrollOffset2 <= component1) // The viewport already starts inside the item...
			{
				if(!flag)
					return false;
			}
			else
				setScrollOffset(component0);
		}
		else if(component0 < scrollOffset2) // Scroll back to its start...
			setScrollOffset(component0);
		else if(component1 > scrollOffset2 + width) // Scroll until its end is visible...
			setScrollOffset(component1 - width);
		else if(!flag)
			return false; // No scroll performed, neither the appearance was changed: just return false...
		refreshScroll();
		return true;
	}
	@Override
	public final int getLeftOffset(BaseWidget component)
	{
		// Children are shifted left by the scroll offset; the container itself is not.
		return (component == null || component == this) ? super.getLeftOffset(component) : super.getLeftOffset(component) - scrollOffset2;
	}
	private int computeThumbOffset()
	{
		// Equals remaining * offset / contentWidth. With 200, 200 and 800 this gives 50. An offset
		// of 0 divides by infinity and yields 0.
		return (int) (getRemaining() / ((double) contentWidth / (double) scrollOffset2)); // Compute x position.
	}
	@Override
	final void drawScrollbar(Canvas g)
	{
		super.drawScrollbar(g);
		final int yH; // The 'y' position of the bottom horizontal bar...
		yH = getViewportHeight() + style.offsetTop;
		g.setStyle(style.colorNormal);
		g.fillOval(0,yH,getViewportWidth(),style.fontSize); // Draw the bar used for horizontal-dragging...
		// Draw the bottom-right icon...
		g.setStyle(style.colorSelected);
		final int r = style.fontSize >> 1;
		final int centerX = getRemaining() - r,centerY = getFlags() - r;
		g.setThickness(style.fontSize / 5);
		g.drawCross(centerX,centerY,r - 1);
		// Draw the horizontal thumb...
		drawArrowButtons(g,false,computeThumbOffset(),yH,thumbSize,style.fontSize);
	}
	@Override
	final public int getHeaderHeight()
	{
		return style.fontSize; // Height of the bottom bar.
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Protected Methods">
	public void setScrollOffset(int offset)
	{
		scrollOffset2 = offset;
	}
	@Override
	final public int getScrollInsetX()
	{
		return scrollOffset2;
	}
	/**{@inheritDoc}*/
	@Override
	final protected void measureContent(boolean root,Canvas2 source,Rect bounds,byte flagsW,byte flagsH,int w,int h)
	{
		super.measureContent(root,source,bounds,flagsW,flagsH,w,h);
		// Every measure resets the scroll to the start.
		setScrollOffset(0);
		final int width;
		width = bounds.width - style.fontSize;
		if(contentWidth < bounds.width) // Content fits: the thumb fills the whole bar...
		{
			thumbSize = width;
			return;
		}
		// The thumb is scaled to the visible fraction: bar 180 and content 600 give 180 / 3.33,
		// about 54.
		thumbSize = (int) (width / ((float) contentWidth / width));
	}
	private boolean scrollByStep(boolean p,int factor)
	{
		int width,amount;
		width = getViewportWidth();
		// Returns false when nothing scrolls horizontally or the offset is already at the edge.
		// The offset stays within 0 to contentWidth - width.
		if(contentWidth <= width)
			return false;
		amount = Concurrency.scaleIntByPercent(width,factor);
		if(p) // Move at left...
		{
			if(scrollOffset2 == 0)
				return false;
			setScrollOffset(MathUtils.max(0,scrollOffset2 - amount));
		}
		else // Move at right...
		{
			if(scrollOffset2 + width == contentWidth)
				return false;
			setScrollOffset(MathUtils.min(scrollOffset2 + amount,contentWidth - width));
		}
		refreshScroll();
		return true;
	}
	@Override
	protected final boolean dispatchInput(int mode,int fx,int fy,int x,int y)
	{
		if(mode > 1 && (contentWidth > getViewportWidth())) // Horizontally scrollable...
			switch(mode)
			{
				case 2:
					// A press on the bottom bar starts a horizontal drag at x.
					if(y > getFlags() - style.offsetBottom - style.fontSize) // Pressed on the bottom bar...
					{
						dragStart = x;
						dragLast = x;
						return true;
					}
					break;
				case 3:
					if(dragStart > 0) // Dragging...
					{
						// Compute newScrollOffsetX...
						int w,max;
						max = (w = getViewportWidth()) - style.fontSize;
						float step;
						// Moves the offset by contentWidth * dx / max. With max 180, content 900
						// and dx 10, that is 50. When dx is 0 the step is infinite and nothing
						// moves.
						step = max / (float) (x - dragLast);
						scrollOffset2 += (contentWidth / step);
						setScrollOffset(MathUtils.min(MathUtils.max(0,scrollOffset2),contentWidth - w));
						dragLast = x;
						refreshScroll();
						return true;
					}
					break;
				case 4:
					if(dragStart > 0) // Dragging...
					{
						// A release at the press point counts as a click. Outside the thumb it
						// scrolls by a whole viewport toward that side.
						if(dragStart == x) // Click detected...
						{
							dragStart = -1;
							int x0,x1;
							x1 = (x0 = computeThumbOffset()) + thumbSize;
							if(x < x0) // Move at left...
								scrollByStep(true,100);
							else
							{
								if(x > x1) // Move at right...
									scrollByStep(false,100);
							}
						}
						else // It is just a drag&release event...
							dragStart = -1;
						return true;
					}
					break;
				case 5:
					// Children get the event first. Horizontal stepping by fy's sign happens only
					// when the content fits vertically.
					if(!super.dispatchInput(mode,fx,fy,x + scrollOffset2,y) && ((contentHeight > getViewportHeight()) || !scrollByStep(fy < 0,10)))
						return false;
					return true;
			}
		// x is shifted by the scroll offset into content coordinates before it is passed on.
		return super.dispatchInput(mode,fx,fy,x + scrollOffset2,y);
	}
	// </editor-fold>
	// </editor-fold>
}
