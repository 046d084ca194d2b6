package lib;

/**
 * A drag-and-drop gesture over the window, passed down the widget tree by {@code onGestureEvent}.
 */
public final class DispatchEvent
{
	/**1 leave, 2 text, 3 image, 4 file list.*/
	public final int kind;
	/**The dropped String, PictureLoader or ObjectList of File; null while dragging over.*/
	public final Object data;
	/**Position relative to the widget receiving the event.*/
	public int x, y;
	/**The widget the event was passed to last.*/
	public Panel target;
	/**Set on the final event: the drop, or leaving the window.*/
	public final boolean bubbles;

	private DispatchEvent(int kind, Object data, int x, int y, boolean bubbles)
	{
		this.kind = kind;
		this.data = data;
		this.x = x;
		this.y = y;
		this.bubbles = bubbles;
	}

	/**Drag over the window; returns whether the data would be taken.*/
	public static boolean dispatch(Container root, int kind, int x, int y)
	{
		return root.onGestureEvent(new DispatchEvent(kind, null, x, y, false));
	}

	/**Drop of the data, or leaving the window; returns whether it was taken.*/
	public static boolean dispatchWith(Container root, int kind, Object data, int x, int y)
	{
		return root.onGestureEvent(new DispatchEvent(kind, data, x, y, true));
	}
}
