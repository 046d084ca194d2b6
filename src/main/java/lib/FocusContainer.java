/*
 * FocusContainer keeps a second list of children whose isLongPressEnabled() is true and routes
 * pointer input only to them. Each of the five pointer overrides maps to a mode number in
 * dispatchInput. That method asks the layout for the focusable child under the point, converts the
 * coordinates to the child's padded bounds and forwards the call. One focused child is kept in
 * step with selection through setFocused and setSelectedState. A single pressed button, held in a
 * static field shared by every instance, is cancelled through onLongPress when a press moves
 * elsewhere or the button is removed.
 */
package lib;

public class FocusContainer extends Container
{
	// <editor-fold defaultstate="collapsed" desc="Fields">
	/**Focusable children.*/
	private final ObjectList2 focusChildren = new ObjectList(16);
	/**The focused child.*/
	private Panel focusedChild;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Static Fields">
	/**The button currently pressed.*/
	private static Button pressedButton = null;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public FocusContainer()
	{
		setCaption("ContainerFocus");
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	// <editor-fold defaultstate="collapsed" desc="Overriden Methods">
	/**{@inheritDoc}*/
	@Override
	protected final boolean isLongPressEnabled()
	{
		// Returning true means a nested FocusContainer added to another one is registered in the
		// parent's focusChildren.
		return true;
	}
	/**{@inheritDoc}*/
	@Override
	final void setSelectedState(boolean b)
	{
		// Deselecting the container also deselects the focused child, so no child stays
		// highlighted inside an unselected container; focusedChild itself is kept.
		if(!b && focusedChild != null)
			focusedChild.setSelectedState(false);
		super.setSelectedState(b);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Protected Methods">
	protected static ObjectList2 passThrough(ObjectList2 objects)
	{
		return objects;
	}
	/**
	 * Called with a child whose selection changed. A newly selected child replaces the focused
	 * one, which is deselected, and the container is selected. A deselected child clears focus
	 * only if it was the focused one.
	 */
	void setFocused(final Panel e)
	{
		if(e.isSelected())
		{
			if(focusedChild == e)
				return;
			if(focusedChild != null)
				focusedChild.setSelectedState(false);
			focusedChild = e;
			setSelectedState(true);
		}
		else
		{
			if(focusedChild == e)
			{
				focusedChild = null;
				setSelectedState(false);
			}
		}
	}
	@Override
	public Container add(BaseWidget c,int index)
	{
		// If the child already had a parent, the base add removes it there first; for a
		// FocusContainer that runs releaseIfPressed, so re-adding a child here leaves one entry in
		// focusChildren.
		super.add(c,index);
		if(c instanceof Panel)
		{
			final Panel p1;
			if((p1 = (Panel) c).isLongPressEnabled())
				focusChildren.add(p1);
		}
		return this;
	}
	private void releaseIfPressed(final BaseWidget p)
	{
		if(pressedButton == p)
		{
			try
			{
				// onLongPress serves as the cancel of a pending press; exceptions are logged so
				// the removal still completes.
				pressedButton.onLongPress();
			}
			catch(Exception ex)
			{
				Log.log((byte) 4,ex);
			}
			pressedButton = null;
		}
		if(p instanceof Panel)
		{
			if(p == focusedChild)
				focusedChild.setSelectedState(false);
			focusChildren.remove((Panel) p);
		}
	}
	@Override
	public Container removeAt(int index)
	{
		releaseIfPressed(getChild(index));
		return super.removeAt(index);
	}
	@Override
	public Container remove(BaseWidget c)
	{
		releaseIfPressed(c);
		return super.remove(c);
	}
	@Override
	public Container removeAll()
	{
		focusChildren.clear();
		if(focusedChild != null)
			focusedChild.setSelectedState(false);
		if(pressedButton != null)
		{
			try
			{
				pressedButton.onLongPress();
			}
			catch(Exception ex)
			{
				Log.log((byte) 4,ex);
			}
			pressedButton = null;
		}
		return super.removeAll();
	}
	/**{@inheritDoc}*/
	@Override
	public final boolean supportsFlag(int type)
	{
		if((focusedChild != null && focusedChild.supportsFlag(type)) || super.supportsFlag(type))
			return true;
		return false;
	}
	/**{@inheritDoc}*/
	@Override
	public boolean supportsMode(int type)
	{
		if((focusedChild != null && focusedChild.supportsMode(type)) || super.supportsMode(type))
			return true;
		return false;
	}
	@Override
	public boolean supportsFlags(int type,boolean fxDragging,boolean fyDragging)
	{
		// The focused child gets the first chance, then layout navigation across focusChildren,
		// then the base behaviour.
		if((focusedChild != null && focusedChild.supportsFlags(type,fxDragging,fyDragging)) || layout.navigate(this,focusChildren,type,fxDragging,fyDragging,focusedChild) || super.supportsFlags(type,fxDragging,fyDragging))
			return true;
		return false;
	}
	protected boolean dispatchInput(int mode,int fx,int fy,int x,int y)
	{
		final Panel item;
		// With no focusable child under the point, any pending press is cancelled and the input is
		// refused.
		if((item = layout.findFocusable(focusChildren,x,y)) == null)
		{
			if(pressedButton != null)
			{
				pressedButton.onLongPress(); // Cancel.
				pressedButton = null;
			}
			return false;
		}
		// In mode 1 a different button becomes the pressed one, after the old press is cancelled.
		// It first receives local coordinates: with paddedBounds.x 40 and x 55, local x is 15.
		if(mode == 1 && item instanceof Button)
		{
			if(pressedButton != item) // Another button gets pressed.
			{
				if(pressedButton != null)
				{
					pressedButton.onLongPress(); // Cancel.
					pressedButton = null;
				}
				item.setLastPosition(x - item.paddedBounds.x,y - item.paddedBounds.y);
				pressedButton = (Button) item;
			}
		}
		switch(mode)
		{
			case 1:
				return item.isValid(x - item.paddedBounds.x,y - item.paddedBounds.y);
			case 2:
				return item.isInside(fx,x - item.paddedBounds.x,y - item.paddedBounds.y);
			case 3:
				return item.canMove(fx,x - item.paddedBounds.x,y - item.paddedBounds.y);
			case 4:
				return item.canJump(fx,x - item.paddedBounds.x,y - item.paddedBounds.y);
			case 5:
				return item.canMoveTo(fx,fy,x - item.paddedBounds.x,y - item.paddedBounds.y);
			default:
				// Only modes 1 to 5 come from the overrides below.
				throw new IllegalArgumentException(String.valueOf(mode));
		}
	}
	@Override
	public final boolean isValid(int x,int y)
	{
		return dispatchInput(1,0,0,x,y);
	}
	@Override
	public final boolean isInside(int amount,int x,int y)
	{
		return dispatchInput(2,amount,0,x,y);
	}
	@Override
	public final boolean canMove(int amount,int x,int y)
	{
		return dispatchInput(3,amount,0,x,y);
	}
	@Override
	public final boolean canJump(int amount,int x,int y)
	{
		return dispatchInput(4,amount,0,x,y);
	}
	@Override
	public final boolean canMoveTo(int amount,int fy,int x,int y)
	{
		return dispatchInput(5,amount,fy,x,y);
	}
	@Override
	protected boolean onGestureEvent(DispatchEvent e)
	{
		final Panel item;
		if((item = layout.findFocusable(focusChildren,e.x,e.y)) == null)
			return false;
		// The event is changed in place into the child's coordinates and target before being
		// forwarded.
		e.x -= item.paddedBounds.x;
		e.y -= item.paddedBounds.y;
		e.target = item;
		return item.onGestureEvent(e);
	}
	// </editor-fold>
	// </editor-fold>
}
