package lib;

public class Container extends Panel
{
	// <editor-fold defaultstate="collapsed" desc="Fields">
	/**The children.*/
	private final ObjectList2 children = new ObjectList(16);
	/**The associated layout algorithm.*/
	public ViewHelper layout;
	/**The window canvas, used for dispatching events to the outer sources.*/
	GameCanvas owner;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public Container()
	{
		// Default layout for every new container; assign another ViewHelper to replace it.
		layout = new FlexLayout((byte) 16);
		setCaption("Container");
	}

	static void attachOwner(Container container,GameCanvas owner)
	{
		container.owner = owner;
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	// <editor-fold defaultstate="collapsed" desc="Overriden Methods">
	/**{@inheritDoc}*/
	@Override
	final void updateBounds(Rect paddedBounds)
	{
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Public Methods">
	/**Sets the owner of the given container and of all its nested containers.*/
	final void propagateOwner(Container container,GameCanvas window)
	{
		// Sets the owner on this container, then on each nested container, depth first.
		container.owner = window;
		int i = container.childCount();
		while(--i >= 0)
			if(container.getChild(i) instanceof Container)
				propagateOwner((Container) container.getChild(i),window);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Protected Methods">
	public Container add(BaseWidget comp,int index)
	{
		// A widget has only one parent, so it is first taken out of its old parent, which also
		// lets that parent's layout detach it.
		if(comp.parent != null)
		{
			comp.parent.remove(comp);
			if(comp instanceof Container)
			{
				final Container p1 = (Container) comp;
				// Only nested containers whose owner differs are walked again; the direct child is
				// reassigned below in every case.
				if(p1.owner != owner)
					p1.propagateOwner(p1,owner);
			}
		}
		if(comp instanceof Container)
			((Container)comp).owner = owner;
		comp.parent = this;
		// A negative index appends; any other index inserts before the child now at that position.
		if(index < 0)
			children.add(comp);
		else
			children.insertAt(index,comp);
		return this;
	}
	public final int indexOf(BaseWidget component)
	{
		return children.indexOf(component);
	}
	public final int childCount()
	{
		return children.size();
	}
	public final BaseWidget getChild(int index)
	{
		return (BaseWidget) children.elementAt(index);
	}
	/**Removes a child from this panel.*/
	public Container removeAt(int index)
	{
		// The layout is told about the detach while the item still points to this container as its
		// parent.
		final BaseWidget item = ((BaseWidget) children.removeAt(index));
		layout.onDetach(item);
		item.parent = null;
		return this;
	}
	public Container remove(BaseWidget c)
	{
		if(children.remove(c))
		{
			layout.onDetach(c);
			c.parent = null;
		}
		return this;
	}
	/**Removes all the children from this panel.*/
	public Container removeAll()
	{
		// Parents are cleared before the list is emptied; the layout gets a single invalidation
		// instead of one detach per child.
		for(Object item:children.elements())
			((BaseWidget) item).parent = null;
		layout.onInvalidate();
		children.clear();
		return this;
	}
	protected final int raise(BaseWidget c)
	{
		int idx;
		// Moves the child one place toward the front. Returns its old index, or -1 when it is
		// already first.
		if((idx = indexOf(c)) < 0)
			throw new IndexOutOfBoundsException();
		if(idx == 0) // Already the first item...
			return -1;
		// Swap with its previous neighbour...
		add(getChild(idx - 1),idx);
		add(c,idx - 1);
		return idx;
	}
	protected final int lower(BaseWidget c)
	{
		// Moves the child one place toward the back. Returns its old index, or -1 when it is
		// already last.
		int idx;
		if((idx = indexOf(c)) < 0)
			throw new IndexOutOfBoundsException();
		if(idx == childCount() - 1) // Already the last item...
			return -1;
		add(getChild(idx + 1),idx);
		add(c,idx + 1);
		return idx;
	}
	/**{@inheritDoc}*/
	@Override
	public int getLeftOffset(BaseWidget child)
	{
		// A root container adds no offset of its own.
		return parent == null ? 0 : super.getLeftOffset(child);
	}
	/**{@inheritDoc}*/
	@Override
	public int getTopOffset(BaseWidget child)
	{
		return parent == null ? 0 : super.getTopOffset(child);
	}
	/**Passes the area to repaint up to the owner window.*/
	public void repaintChild(BaseWidget comp,Rect bounds)
	{
		// Empty areas are dropped. The rectangle is translated in place, so the caller's instance
		// ends up in root coordinates.
		if(bounds.width <= 0)
			return;
		bounds.translate(paddedBounds.x,paddedBounds.y);
		if(parent == null)
		{
			// A root with no owner window has nowhere to post the repaint, so the request is lost.
			if(owner == null)
				return;
			owner.postEvent(bounds);
		}
		else
			parent.repaintChild(comp,bounds);
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Package Private Methods">
	/**{@inheritDoc}*/
	@Override
	public void propagateLayout(BaseWidget e,Rect bounds)
	{
		if(parent == null) // Root: stop the owner's loop unless the layout is dirty.
		{
			if(owner != null && !isLayoutDirty())
				owner.stopLoop();
			return;
		}
		// Only the container that started the change updates its own bounds; the call then climbs
		// to the root.
		if(e == this)
			super.updateBounds(bounds);
		parent.propagateLayout(e,bounds);
	}
	/**{@inheritDoc}*/
	@Override
	public final void updateParent(boolean expand)
	{
		if(expand)
			propagateLayout(this,null);
		else
			super.updateBounds(null);
	}
	/**{@inheritDoc}*/
	@Override
	public void paintContent(Canvas g)
	{
		try
		{
			// The count is read once. If children are removed while drawing, elementAt throws; the
			// error is logged and the rest of the pass is skipped.
			for(int i = 0,cc = children.size();i < cc;i++)
				((BaseWidget) children.elementAt(i)).draw(g);
		}
		catch(IndexOutOfBoundsException ex)
		{
			// The list of children changed during painting.
			Log.log((byte) 6,ex);
			return;
		}
	}
	/**Requests a new layout after a child changed.
	 * @param e If it is {@code this}, the layout is not asked to handle the change.*/
	protected void dispatchPoint(BaseWidget e,Canvas2 source)
	{
		// If the layout can absorb the change in place, nothing goes further up. Otherwise this
		// container is marked dirty and the change bubbles up until the root lays itself out
		// again.
		if(e == this || !layout.handleEvent(source,paddedBounds.y,paddedBounds.width,paddedBounds.height,e))
		{
			markLayoutDirty();
			if(parent == null)
				layout(source,0,0,getRemaining(),(byte) 3,getFlags(),(byte) 3);
			else
				parent.dispatchPoint(this,source);
		}
	}
	/**{@inheritDoc}*/
	@Override
	protected final void markDirtyFrom(BaseWidget src)
	{
		final GameCanvas root;
		// Nothing happens while the container is not attached to a window that has an output.
		if((root = ViewHelper.getRootWindow(this)) == null) // Not visible...
			return;
		final Canvas2 source;
		if((source = root.getOutput()) == null)
			return;
		dispatchPoint(src,source);
	}
	final void layoutChildren(Canvas2 source,Rect r)
	{
		layout.layoutChildren(source,r,children);
	}
	/**{@inheritDoc}*/
	@Override
	protected void layoutContent(Canvas2 source,Rect bounds,byte flagsW,byte flagsH,int w,int h)
	{
		if(w >= 0)
			bounds.setWidth(w);
		if(h >= 0)
			bounds.setHeight(h);
		int minW,minH;
		// The requested size is kept so it can act as a minimum after layout. For example, a
		// request of 100 and a layout result of 80 give 100 under flag 2 or 3.
		minW = bounds.width;
		minH = bounds.height;
		boolean flag;
		// Recalculate the new bounds...
		if((!(flag = isLayoutDirty())) && (layout instanceof AbsoluteLayout))
		{
			// A clean absolute layout keeps its current size and skips laying out its children.
			bounds.setWidth(paddedBounds.width). setHeight(paddedBounds.height);
			updateParent(true);
		}
		else
			layoutChildren(source,bounds);
		if(w >= 0)
			bounds.setWidth(w);
		else
		{
			// A root always keeps the requested size. Other flags keep whatever size the layout
			// produced.
			if(parent == null)
				bounds.setWidth(minW);
			else
				switch(flagsW)
				{
					case 2:
					case 3:
						bounds.setWidth(MathUtils.max(bounds.width,minW));
						break;
				}
		}
		if(h >= 0)
			bounds.setHeight(h);
		else
		{
			if(parent == null)
				bounds.setHeight(minH);
			else
				switch(flagsH)
				{
					case 2:
					case 3:
						bounds.setHeight(MathUtils.max(bounds.height,minH));
						break;
				}
		}
	}
	/**{@inheritDoc}*/
	@Override
	protected final int measureWidth(Canvas2 source,int idx,int w,int fopt,int sopt)
    {
        return 0;
    }
	/**{@inheritDoc}*/
	@Override
    protected final int measureHeight(Canvas2 source,int idx,int w,int fopt,int sopt)
    {
        return 0;
    }
	/**{@inheritDoc}*/
	@Override
	protected final void applyDesignScale()
	{
		super.applyDesignScale();
		int i = children.size();
		while(--i >= 0)
			((BaseWidget) children.elementAt(i)).applyDesignScale();
	}
	/**{@inheritDoc}*/
	@Override
	final protected void onCreate()
	{
		// Lifecycle callbacks reach the children in reverse order, last child first.
		int i = children.size();
		while(--i >= 0)
			((BaseWidget) children.elementAt(i)).onCreate();
	}
	/**{@inheritDoc}*/
	@Override
	final protected void onDestroy()
	{
		int i = children.size();
		while(--i >= 0)
			((BaseWidget) children.elementAt(i)).onDestroy();
	}
	/**{@inheritDoc}*/
	@Override
	final protected void onShow()
	{
		int i = children.size();
		while(--i >= 0)
			((BaseWidget) children.elementAt(i)).onShow();
	}
	/**{@inheritDoc}*/
	@Override
	final public void onFocusLost()
	{
		int i = children.size();
		while(--i >= 0)
			((BaseWidget) children.elementAt(i)).onFocusLost();
	}
	/**{@inheritDoc}*/
	@Override
	public void onFocusGained()
	{
		BaseWidget[] locChildren = (BaseWidget[]) children.toArray( new BaseWidget[ children.size() ] );
		for ( BaseWidget bw : locChildren )
			bw.onFocusGained();
	}
	// </editor-fold>
	// </editor-fold>
}
