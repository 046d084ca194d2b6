package lib;

public abstract class Button extends Panel implements Canvas2
{
	// <editor-fold defaultstate="collapsed" desc="Fields">
	/**The event listener.*/
	public EventListener listener;
	/**The command.*/
	public Object command;
	/**The tool tip component.*/
	public CheckTextBoxButton toolTip;
	/**The tool tip mode.*/
	public int toolTipMode;
	/**The tag field.*/
	public Object tag;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public Button()
	{
		toolTip = null;
		toolTipMode = -1;
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	// <editor-fold defaultstate="collapsed" desc="Overriden Methods">
	/**{@inheritDoc}*/
	@Override
	public Appearance createStyle()
	{
		return super.createStyle().
				setBorder(0,-16777216,1193046,false).setMargin(2,2,2,2,false).setPadding(1,1,1,1,false).
				setFont(null,0,16,false).
				setColors(-16777216,0,-16777216,-5446410,-7170667,-329224,false);
	}
	@Override
	public Button setListener(EventListener listener,Object command)
	{
		this.listener = listener;
		this.command = command;
		return this;
	}
	public final Button addListener(CompositeListener composite)
	{
		if(listener != null)
			composite.addListener(listener);
		listener = composite;
		return this;
	}
	/**{@inheritDoc}*/
	@Override
	final void setSelectedState(boolean b)
	{
		if(b == isSelected())
			return;
		super.setSelectedState(b);
		if(style.colorSelectedBackground != style.colorNormalBackground) // Background differs between normal and selected state: propagate the change...
			propagateLayout(this,null);
	}
	/**@param type The event type.*/
	public void fire(int type,int x,int y)
	{
		if(toolTip != null)
			ViewHelper.reattachTo(toolTip,this);
		if(listener != null)
		{
			if(command == null)
				listener.onEvent(type,this,new Point2(x,y)); // No command: pass the coordinates instead...
			else
				listener.onEvent(type,this,command);
		}
	}
	/**{@inheritDoc}*/
	@Override
	public boolean supportsFlags(int type,boolean fx,boolean fy)
	{
		if(canHandleLongPress())
			switch(type)
			{
				case 10:
				case 32:
					fire(type,-1,-1);
					return true;
			}
		return super.supportsFlags(type,fx,fy);
	}
	@Override
	public boolean isInside(int amount,int x,int y)
	{
		if(canHandleLongPress())
		{
			setSelectedState(true);
			return true;
		}
		return super.isInside(amount,x,y);
	}
	/**{@inheritDoc}*/
	@Override
	public boolean canJump(int amount,int x,int y)
	{
		fire(-amount,x,y);
		return true;
	}
	@Override
	public boolean canMove(int amount,int x,int y)
	{
		if(canHandleLongPress())
		{
			setSelectedState(true);
			return true;
		}
		return super.canMove(amount,x,y);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Public Methods">
	/**Sets a tool tip for this button.<br>
	 * @param tp The text to show in tool-tip, or {@code null} to remove it.
	 * @return This button.*/
	public final Button setToolTip(String tp)
	{
		if(toolTip != null)
			ViewHelper.reattachTo(toolTip,this);
		if(tp == null)
		{
			if(toolTip != null)
			{
				toolTip = null;
				if(toolTipMode == 12)
					toolTipMode = -1;
			}
		}
		else
		{
			if(toolTipMode == -1)
				toolTipMode = 12;
			toolTip = new CheckTextBoxButton();
			toolTip.setTextAndRefresh(tp,true,true);
			toolTip.setCaption("ToolTip");
			toolTip.style.setBorderAndColor(1,1193046);
			if(ColorRange.isDark(toolTip.style.colorNormalBackground))
				toolTip.style.setBaseColors(1193046,-2236963);
		}
		return this;
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Protected Methods">
	/**{@inheritDoc}*/
	@Override
	protected final boolean setLastPosition(int x,int y)
	{
		if(toolTipMode >= 0)
			ViewHelper.getRootWindow(this).send(Integer.valueOf(toolTipMode));
		if(toolTip == null)
			return super.setLastPosition(x,y);
		else
		{
			ViewHelper.positionPopup(toolTip,this,x,y);
			return true;
		}
	}
	/**{@inheritDoc}*/
	@Override
	public boolean onLongPress()
	{
		if(toolTipMode >= 0)
			ViewHelper.getRootWindow(this).send((Object) null);
		if(toolTip == null)
			return super.onLongPress();
		else
		{
			ViewHelper.reattachTo(toolTip,this);
			return true;
		}
	}
	// </editor-fold>
	// </editor-fold>
}
