package lib;

/**
 * A popup: a focus container shown over the window, on the top container (whose stack layout keeps the place given
 * to it), next to the widget it is shown at. Menus, dialogs and the property popups are built in it like in any
 * container.
 */
public class PopupMenu extends FocusContainer
{
	// <editor-fold defaultstate="collapsed" desc="Fields">
	/**Whether the popup closes when the focus goes elsewhere.*/
	private boolean modal;
	/**The container it was last shown on.*/
	private Container host;
	/**Called with the index and the text of the pressed button (see {@link #createMenuWithActions}).*/
	private EventListener actions;
	/**Handed on to {@link #actions}.*/
	private Object data;
	/**The title label, when there is one.*/
	private TextLabel title;
	/**Set while closing.*/
	private boolean closing;
	/**Depth of the focus moves inside the popup, which deselect it for a moment.*/
	private int refocusing;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructors">
	public PopupMenu()
	{
		setCaption("Window");
	}
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	/**Creates a message popup: the title, the text and one button that closes it (no button when its text is empty).*/
	public static PopupMenu createMenu(String title,String text,String button)
	{
		final PopupMenu menu = createMessage(title,text);
		if(button != null && button.length() > 0)
		{
			final Container row = new FocusContainer();
			row.layout = new FlexLayout((byte) 5);
			final TextButton b = new TextButton();
			b.setAlignment(2);
			b.setTextAndRefresh(button,true,true);
			b.setListener(new CompletionCallback(menu),null);
			row.add(b,-1);
			menu.add(row,-1);
		}
		return menu;
	}
	/**Creates a question popup: the title, the text and one button per label. Pressing a button closes the popup and
	 * calls {@code listener.onEvent(index of the label, label, data)}.*/
	public static PopupMenu createMenuWithActions(String title,String text,EventListener listener,Object data,String... labels)
	{
		final PopupMenu menu = createMessage(title,text);
		menu.actions = listener;
		menu.data = data;
		final Container row = new FocusContainer();
		row.layout = new FlexLayout((byte) 5);
		String sizeText = "";
		for(String label:labels)
			if(label.length() > sizeText.length())
				sizeText = label;
		for(int i = 0;i < labels.length;i++)
		{
			final TextButton b = new TextButton();
			b.setAlignment(2);
			b.setTextAndRefresh(labels[i],true,true);
			b.setSizeText(sizeText);
			b.setListener(menu,Integer.valueOf(i));
			row.add(b,-1);
		}
		menu.add(row,-1);
		return menu;
	}
	private static PopupMenu createMessage(String title,String text)
	{
		final PopupMenu menu = new PopupMenu();
		menu.layout = new FlexLayout((byte) 18);
		(menu.title = new TextLabel()).setTextAndRefresh(title,true,true);
		menu.add(menu.title,-1);
		menu.add(new DividerLine(1),-1);
		final CheckTextBoxButton message = new CheckTextBoxButton();
		message.setTextAndRefresh(text,true,true);
		menu.add(message,-1);
		return menu;
	}
	/**Aligns the title (the flags of {@link TextLabel#setAlignment}).*/
	public final PopupMenu setAlignment(int flags)
	{
		if(title != null)
			title.setAlignment(flags);
		return this;
	}
	/**A button of {@link #createMenuWithActions} was pressed.*/
	@Override
	public void onEvent(int eventType,Object source,Object index)
	{
		close2(true);
		if(actions != null)
			actions.onEvent(((Integer) index).intValue(),((TextLabel) source).describe(),data);
	}
	/**Shows the popup on the top container of {@code anchor}, kept inside it.
	 * @param item With {@code where} 0, the child that is put over the anchor (a select shows its chosen item there).
	 * @param where -1 centred on the anchor, 0 over it, 1 below it; left edges aligned unless centred.
	 * @param modal Whether it closes when the focus goes elsewhere.*/
	public final void showAt(BaseWidget anchor,int item,int where,boolean modal)
	{
		Container top = anchor.parent;
		int ax = anchor.bounds.x,ay = anchor.bounds.y,aw = anchor.bounds.width,ah = anchor.bounds.height;
		if(top == null)
		{
			if(!(anchor instanceof Container))
				throw new IllegalStateException(String.valueOf(anchor));
			top = (Container) anchor; // Shown on the top container itself.
			ax = ay = 0;
			aw = top.paddedBounds.width;
			ah = top.paddedBounds.height;
		}
		while(top.parent != null)
		{
			ax += top.paddedBounds.x;
			ay += top.paddedBounds.y;
			top = top.parent;
		}
		if(top instanceof PopupMenu && ((PopupMenu) top).host != null) // The anchor is on a popup closed meanwhile.
		{
			top = ((PopupMenu) top).host;
			ax = ay = 0;
			aw = top.paddedBounds.width;
			ah = top.paddedBounds.height;
			where = -1;
		}
		this.modal = modal;
		closing = false;
		host = top;
		if(parent != top)
			top.add(this,-1);
		markDirtyFrom(this); // Lays it out, to know its size.
		int x = ax,y = ay;
		switch(where)
		{
			case -1:
				x += (aw - bounds.width) / 2;
				y += (ah - bounds.height) / 2;
				break;
			case 1:
				y += ah;
				break;
			default:
				if(item >= 0 && item < childCount())
					y -= getChild(item).bounds.y + paddedBounds.y - bounds.y;
		}
		setPosition(MathUtils.max(0,MathUtils.min(x,top.paddedBounds.width - bounds.width)),
				MathUtils.max(0,MathUtils.min(y,top.paddedBounds.height - bounds.height)),true);
		if(modal && top instanceof FocusContainer)
			setSelectedState(true);
	}
	/**Closes the popup, if it is shown.
	 * @param immediate Whether the window is repainted at once.*/
	public void close2(boolean immediate)
	{
		final Container top = parent;
		if(top == null || closing)
			return;
		closing = true;
		top.repaintChild(this,bounds.copy());
		top.remove(this);
		if(immediate && top.owner != null)
			top.owner.stopLoop();
	}
	/**The focus moves between the children: the popup is deselected and selected again on the way.*/
	@Override
	void setFocused(final Panel e)
	{
		refocusing++;
		try
		{
			super.setFocused(e);
		}
		finally
		{
			refocusing--;
		}
	}
	/**The rows keep their height: a popup taller than its window goes on below it.*/
	@Override
	protected void layoutContent(Canvas2 source,Rect bounds,byte flagsW,byte flagsH,int w,int h)
	{
		super.layoutContent(source,bounds.setHeight(Integer.MAX_VALUE),flagsW,flagsH,w,h);
	}
	/**The wheel moves a popup taller than its window along it, when no row takes the wheel.*/
	@Override
	protected boolean dispatchInput(int mode,int fx,int fy,int x,int y)
	{
		final boolean done = super.dispatchInput(mode,fx,fy,x,y);
		if(done || mode != 5 || bounds.height <= parent.paddedBounds.height)
			return done;
		setPosition(bounds.x,MathUtils.max(parent.paddedBounds.height - bounds.height,MathUtils.min(0,bounds.y - fy * Concurrency.scaleIntByPercent(parent.paddedBounds.height,10))),true);
		return true;
	}
	/**A modal popup closes when the focus leaves it.*/
	@Override
	public void onSelectionChanged(boolean selected)
	{
		if(!selected && modal && refocusing == 0)
			close2(true);
	}
	// </editor-fold>
}
