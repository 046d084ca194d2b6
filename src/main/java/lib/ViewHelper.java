package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Base of the layouts, and helpers that walk and change the widget tree.
 */
public abstract class ViewHelper
{
	/**Lays out one child again after it changed.
	 * @return true when the size of the container stays the same.*/
	public boolean handleEvent(Canvas2 g, int top, int width, int height, BaseWidget child)
	{
		return false;
	}

	/**Lays out the children.
	 * @param bounds in: the available area; out: the area used.*/
	public abstract void layoutChildren(Canvas2 g, Rect bounds, ObjectList2 children);

	/**A child was removed.*/
	public void onDetach(BaseWidget child)
	{
	}

	/**All children were removed.*/
	public void onInvalidate()
	{
	}

	/**Moves the focus on a key: to the next focusable child for 9 (Tab), 2 (down) and 4 (right), to the previous one for
	 * 1 (up) and 3 (left).
	 * @return whether a child took the focus.*/
	public boolean navigate(FocusContainer container, ObjectList2 children, int key, boolean ctrl, boolean alt, Panel focused)
	{
		final int step;
		switch (key)
		{
			case 2:
			case 4:
			case 9:
				step = 1;
				break;
			case 1:
			case 3:
				step = -1;
				break;
			default:
				return false;
		}
		for (int i = children.indexOf(focused) + step, n = children.size(); i >= 0 && i < n; i += step)
			if (tryActivate((Panel) children.get(i), key, ctrl, alt))
				return true;
		return false;
	}

	/**The last of the children under the point, or null.*/
	public Panel findFocusable(ObjectList2 children, int x, int y)
	{
		int i = children.size();
		while (--i >= 0)
		{
			final Panel p = (Panel) children.get(i);
			if (isHit(p, x, y))
				return p;
		}
		return null;
	}

	/**Gives the focus to the panel when it is shown, enabled and takes the focus.*/
	protected boolean tryActivate(Panel p, int key, boolean ctrl, boolean alt)
	{
		return activateIfReady(p);
	}

	/**Gives the focus to the widget when it is shown, enabled and takes the focus.*/
	public static boolean activateIfReady(BaseWidget w)
	{
		if (!(w instanceof Panel) || !w.enabled || !w.visible || !((Panel) w).isLongPressEnabled())
			return false;
		((Panel) w).setSelectedState(true);
		return true;
	}

	/**The preferred width: > 0 fixed, 0 natural, -1 the rest, < -1 a percent share.*/
	public static int getOffsetX(BaseWidget w)
	{
		return w.prefWidth;
	}

	/**The preferred height, as {@link #getOffsetX(BaseWidget)}.*/
	public static int getOffsetY(BaseWidget w)
	{
		return w.prefHeight;
	}

	/**Lays the widget out; the modes are 1 at most, 2 at least, 3 exactly the size.*/
	public static void paintChild(BaseWidget w, Canvas2 g, int x, int y, int width, byte modeX, int height, byte modeY)
	{
		w.layout(g, x, y, width, modeX, height, modeY);
	}

	/**Places the widget at the bounds.*/
	public static void paintChildAt(BaseWidget w, Canvas2 g, int x, int y, int width, int height, boolean repaint)
	{
		w.layoutAt(g, x, y, width, height, repaint);
	}

	public static void place(BaseWidget w, Canvas2 g, int x, int y, int width, int height, boolean repaint)
	{
		w.layoutAt(g, x, y, width, height, repaint);
	}

	/**The container at the top of the tree.*/
	public static Container getTopContainer(BaseWidget w)
	{
		while (w.parent != null)
			w = w.parent;
		return w instanceof Container ? (Container) w : null;
	}

	/**The window showing the tree, or null.*/
	public static GameCanvas getRootWindow(BaseWidget w)
	{
		final Container top = getTopContainer(w);
		return top == null ? null : top.owner;
	}

	/**The n-th parent.*/
	public static Container getAncestor(BaseWidget w, int n)
	{
		Container c = w.parent;
		while (--n > 0 && c != null)
			c = c.parent;
		return c;
	}

	public static Container getParentOf(BaseWidget w)
	{
		return w.parent;
	}

	/**The n-th parent.*/
	public static Container getChildByPath(BaseWidget w, int n)
	{
		return getAncestor(w, n);
	}

	/**The widget reached by taking the child at each index in turn.*/
	public static BaseWidget getChildByPath(Container c, int[] path)
	{
		BaseWidget w = c;
		for (int index : path)
			w = ((Container) w).getChild(index);
		return w;
	}

	public static BaseWidget getDescendant(Container c, int[] path)
	{
		return getChildByPath(c, path);
	}

	/**The n-th (from 0) widget of the type in the tree under c, searched depth first from the child at start.*/
	public static <T> T findNthOfType(Container c, Class<T> type, int n, int start)
	{
		final int[] count = { n };
		return type.cast(findNth(c, type, count, start));
	}

	private static BaseWidget findNth(Container c, Class type, int[] count, int start)
	{
		for (int i = start, cc = c.childCount(); i < cc; i++)
		{
			final BaseWidget w = c.getChild(i);
			if (type.isInstance(w) && count[0]-- == 0)
				return w;
			if (w instanceof Container)
			{
				final BaseWidget found = findNth((Container) w, type, count, 0);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**Whether the point is inside the widget, and the widget is drawn.*/
	public static boolean isHit(BaseWidget w, int x, int y)
	{
		return w.containsPoint(x, y) && w.enabled;
	}

	public static boolean containsPoint(BaseWidget w, int x, int y)
	{
		return isHit(w, x, y);
	}

	/**Queues a repaint of the area of the widget (all of it when null).*/
	public static void resizeTo(BaseWidget w, Rect area)
	{
		w.updateBounds(area);
	}

	/**Repaints the area of the widget (all of it when null) now.*/
	public static void repaint(BaseWidget w, Rect area)
	{
		w.updateBounds(area);
		final GameCanvas root;
		if ((root = getRootWindow(w)) != null)
			root.stopLoop();
	}

	/**Shows or greys the widget.*/
	public static void setVisibleAndRefresh(BaseWidget w, boolean visible, boolean relayout)
	{
		if (!(w instanceof Container))
		{
			w.setVisibleAndRefresh(visible, relayout, true);
			return;
		}
		// not through the widget's own setVisibleAndRefresh, which may call this (PlayerView)
		setAllFlags((Container) w, visible, false);
		if (relayout)
			w.updateParent(true);
	}

	/**Shows or greys the container and its children (and theirs when recurse is set).*/
	public static void setAllFlags(Container c, boolean visible, boolean recurse)
	{
		c.visible = visible;
		for (int i = 0, n = c.childCount(); i < n; i++)
		{
			final BaseWidget w = c.getChild(i);
			if (recurse && w instanceof Container)
				setAllFlags((Container) w, visible, true);
			else
				w.visible = visible;
		}
		c.updateParent(false);
	}

	/**Shows the popup on the top container, at the owner's position moved by (x, y).*/
	public static void showPopup(BaseWidget popup, BaseWidget owner, int x, int y)
	{
		final Container top = getTopContainer(owner);
		if (top == null)
			return;
		x += owner.getLeftOffset(null);
		y += owner.getTopOffset(null);
		if (popup.parent != top)
		{
			top.add(popup, -1);
			popup.setPosition(x, y, false);
			popup.refresh();
		}
		else
		{
			popup.updateBounds(null);
			popup.setPosition(x, y, true);
		}
	}

	public static void positionPopup(BaseWidget popup, BaseWidget owner, int x, int y)
	{
		showPopup(popup, owner, x, y);
	}

	/**Removes the popup from the top container.*/
	public static void hidePopup(BaseWidget popup, BaseWidget owner)
	{
		final Container parent;
		if ((parent = popup.parent) == null)
			return;
		popup.updateBounds(null);
		parent.remove(popup);
		parent.updateParent(true);
	}

	/**Hides the popup when it is shown.*/
	public static void reattachTo(BaseWidget popup, BaseWidget owner)
	{
		hidePopup(popup, owner);
	}

	/**The theme that the setting melib.style.file names (relative to the settings folder), or an empty one.*/
	public static JsonObject loadStyleSheet()
	{
		try
		{
			final JsonObject style;
			final String name;
			if ((style = (JsonObject) ConfigStore.load(ViewHelper.class, "melib", "style", JsonObject.class, null, false, false)) == null
				|| (name = (String) style.getOrDefault("file", null)) == null)
				return new JsonObject();
			File file = new File(name);
			if (!file.isAbsolute())
				file = new File(ConfigStore.getDirectory(), name);
			try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
			{
				return new JsonObject(reader);
			}
		}
		catch (Exception ex)
		{
			Log.log((byte) 4, ex);
			return new JsonObject();
		}
	}
}
