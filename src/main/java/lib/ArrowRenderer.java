package lib;

final class ArrowRenderer extends FocusContainer
{
	private final ColorPicker2 counter;
	private final ObjectMap slotIds;
	
	public ArrowRenderer()
	{
		this.counter = new ColorPicker2((byte)0);
		this.slotIds = new FlexMap();
	}
	
	/**
	Draws an arrow from each row to the column total of every cell in it that is not zero.
	*/
	@Override
	public final void paintContent(Canvas g)
	{
		super.paintContent(g);
		this.counter.colors.clear();
		// Builds "000": one zero for each of the three digits of 100.
		String targetS = StringUtils.repeat('0', Long.toString(100L).length());
		GridLayout grid = (GridLayout)this.layout;
		Container panel;
		BaseWidget widget;
		TextField textField;
		Point2 dest;
		
		// Walks slots from columnCount - 1 down to 1; slot 0 holds the heading label.
		for(int y, x = grid.columnCount; --x > 0;)
		{
			if((panel = (Container)grid.getItem(x, 1)) != null)
				for(y = panel.childCount(); --y >= 0;)
				{
					textField = (TextField)panel.getChild(y);
					if(!targetS.equals(textField.describe()))
					{
						dest = (Point2)textField.command;
						
						// The target is the widget in grid row 3, shifted by one past the heading
						// slot.
						widget = grid.getItem(dest.y + 1, 3);
						
						ObjectMap colorMap;
						Integer known;
						int colorId;
						
						// A style is picked only the first time a panel and target pair is seen;
						// later repaints reuse the stored id.
						if((colorMap = (ObjectMap)this.slotIds.get(panel)) == null)
						{
							colorId = this.counter.pickColor();
							
							(colorMap = new FlexMap()).put(widget, Integer.valueOf(colorId));
							this.slotIds.put(panel, colorMap);
						}
						else if((known = (Integer)colorMap.get(widget)) == null)
						{
							colorId = this.counter.pickColor();
							colorMap.put(widget, Integer.valueOf(colorId));
						}
						else colorId = known;
						g.setStyle(colorId);
						
						int x1 = panel.bounds.x + (panel.getRemaining() / 2),
							y1 = panel.bounds.y + panel.getFlags(),
							x2 = widget.bounds.x + (widget.getRemaining() / 2),
							y2 = widget.bounds.y;
						g.drawLine(x1, y1, x2, y2);
						
						double degrees;
						
						// Angles run clockwise from straight up: 0 is up, 90 right, 180 down, 270
						// left, and 360 when both points coincide.
						if(y2 == y1)
							degrees = x2 < x1 ? 270 : x2 > x1 ? 90 : 360;
						else if(x2 == x1)
							degrees = y2 < y1 ? 0 : y2 > y1 ? 180 : 360;
						else
						{
							// Example: dx = dy with the target below and to the right gives
							// atan(1) = 45, then 90 + (90 - 45) = 135.
							degrees = Math.atan((double)MathUtils.abs(x2 - x1) / (double)MathUtils.abs(y2 - y1)) * 180D / Math.PI;
							if(y2 < y1)
								degrees = x2 < x1 ? 270 + (90 - degrees) : degrees;
							else degrees = x2 < x1 ? 180 + degrees : 90 + (90 - degrees);
						}
						final int size = 5;
						
						g.rotate(degrees, x2, y2);
						// Before rotation the triangle points up, with its tip on (x2, y2), a base
						// 10 wide and 7 below.
						g.drawPolygon(new int[]{x2, x2 - size, x2 + size}, new int[]{y2, y2 + size + 2, y2 + size + 2});
						// Undoes the rotation so later drawing is not turned.
						g.rotate(-degrees, x2, y2);
					}
				}
		}
	}
}
