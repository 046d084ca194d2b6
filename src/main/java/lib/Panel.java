package lib;

/**
 * A widget that can be selected by its focus container.
 */
public abstract class Panel extends BaseWidget {
	
	private boolean selected = false;

	void setSelectedState(boolean s) {
		selected = s;
		if (parent != null)
			((FocusContainer) parent).setFocused(this);

		if (this.shouldNotifyParent())
			ViewHelper.getRootWindow(parent);

		this.onSelectionChanged(s);
	}

	/**
	 * Method invoked when the Panel has changed their selection state.
	 * 
	 * @param selected true for being selected, false for deselected.
	 * @see #setSelectedState(boolean)
	 */
	public void onSelectionChanged(boolean selected) {
	}
	
	// A disabled panel loses its selection.
	@Override
	public Panel setEnabled(boolean enabled) {
		if (!enabled && selected)
			setSelectedState(false);
		return (Panel) super.setEnabled(enabled);
	}
	
	// A hidden panel loses its selection.
	@Override
	public Panel setVisibleAndRefresh(boolean visible, boolean flattenChanges, boolean flattenTree) {
		if (!visible && selected)
			setSelectedState(false);
		return (Panel) super.setVisibleAndRefresh(visible, flattenChanges, flattenTree);
	}

	@Override
	public boolean supportsFlag(int flag) {
		return false;
	}

	@Override
	public boolean supportsFlags(int direction, boolean changePage, boolean bubbling) {
		return false;
	}

	@Override
	public boolean supportsMode(int flags) {
		return false;
	}

	@Override
	public boolean isValid(int selectedIndex, int selectedColumn) {
		return false;
	}

	@Override
	public boolean isInside(int position, int rows, int columns) {
		return false;
	}
	
	@Override
	public boolean canMove(int position, int flags, int amount) {
		return false;
	}
	
	@Override
	public boolean canJump(int position, int i, int dontJumpOverMyId) {
		return false;
	}

	@Override
	public boolean canMoveTo(int position, int row, int column, int flags) {
		return false;
	}
	
	protected boolean setLastPosition(int x, int y) {
		return false;
	}

	protected boolean onLongPress() {
		return false;
	}
	
	protected boolean onGestureEvent(DispatchEvent gesture) {
		return false;
	}
	
	@Override
	protected final boolean isSelected() {
		return selected;
	}
	
	/**
	 * Whether the {@link #onLongPress()} callback is enabled.
	 */
	protected boolean isLongPressEnabled() {
		return false;
	}
	
	/**
	 * Flag guarding the {@link #onLongPress()} callback; defaults to {@link #isLongPressEnabled()}.
	 */
	protected boolean canHandleLongPress() {
		return isLongPressEnabled();
	}

	// When true, selection changes also look up the root window.
	protected boolean shouldNotifyParent() {
		return false;
	}

}
