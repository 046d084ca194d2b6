/*
 * The top-level player container, with three children in a fixed order that the getters depend on:
 * the workspace layout at index 0, the marker bar at 1 and the PlayerView at 2. It listens to the
 * marker bar and forwards each change to the time editor, and for nonzero types also to the
 * current file. toggleLayout switches between a maximized player and the earlier width kept in
 * savedState, where Integer.MIN_VALUE means nothing is saved.
 */
package lib;

public class PlayerRoot extends FocusContainer implements EventListener {

	public final ControlPanel window;
	private int savedState;

	public PlayerRoot(ControlPanel panel, ChannelAddPanel view, StringTable strings) {
		savedState = Integer.MIN_VALUE;
		window = panel;
		layout = new AlignRule((byte) 16);
		WorkspaceView layout;
		(layout = createLayout()).setPreferredSize(-1, -100, true);

		add(layout, -1);
		ScaleNumber bar;
		(bar = createMarkerBar()).setMinAndRefresh(0, false).setMaxAndRefresh(0, false)
			.setValueNow(0);
		bar.formatter = bar;
		bar.toolTipMode = 1;

		// The root is both the listener and the data, so onEvent gets it back as the PlayerRoot
		// argument.
		bar.setListener(this, this);

		add(bar, -1);

		// The bar must already be added here, because the PlayerView constructor looks it up
		// through getMarkerBar.
		add(new PlayerView(this, view, strings), -1);

		layout.onShow2();
	}

	protected WorkspaceView createLayout() {
		return new WorkspaceView((byte)0);
	}

	protected ScaleNumber createMarkerBar() {
		return new DefaultMarkerBar();
	}

	public final boolean hasSavedState() {
		return savedState > Integer.MIN_VALUE;
	}

	public final void setSize(int _val, int span_) {
		setPreferredSize(_val, span_, false);
		// An explicit size discards any saved width, so the next toggle maximizes instead of
		// restoring.
		savedState = Integer.MIN_VALUE;
	}

	// Switches between the maximized player and the saved layout
	public void toggleLayout() {
		if (hasSavedState()) {
			setPreferredSize(savedState, -100, false);
			savedState = Integer.MIN_VALUE;
			window.setPreferredSize(-100, -60, false);
			((PlayerPane) ((WorkspaceView) window.parent).parent)
					.getActiveView().setPreferredSize(-1, -1, false);
			((WorkspaceView) window.parent).getTimelineView()
					.setPreferredSize(-1, -1, false);
			window.source.listPanel.setEnabled(true);
		} else {
			// Keeps the current preferred width so the next toggle can restore it; the other
			// panels are shrunk to 0 and the list panel is disabled.
			savedState = prefWidth;
			setPreferredSize(-100, -100, false);
			window.setPreferredSize(-100, -100, false);
			((PlayerPane) ((WorkspaceView) window.parent).parent)
					.getActiveView().setPreferredSize(0, 0, false);
			((WorkspaceView) window.parent).getTimelineView()
					.setPreferredSize(0, 0, false);
			window.source.listPanel.setEnabled(false);
		}
		refresh();
		// The first view's buffers are rebuilt only when that view is enabled and wave resizing is
		// off.
		if (((BaseWidget) getLayout().getFirstView()).enabled) {
			getLayout().getFirstView();
			if (AudioEditor.isWaveResizeEnabled()) {
				return;
			}
			getLayout().getFirstView().rebuildBuffers();
		}
	}

	public WorkspaceView getLayout() {
		return (WorkspaceView) getChild(0);
	}

	public final MarkerBar getMarkerBar() {
		return (MarkerBar) getChild(1);
	}

	public final PlayerView getPlayerView() {
		return (PlayerView) getChild(2);
	}

	public void onMarkerUpdate(int type, ScaleNumber widget, PlayerRoot root) {
		((TimeEditor) root.getPlayerView().getChild(0))
			.setTime(widget.current, false);
		// Type 0 only updates the time display; other types also notify the current file with code
		// -36.
		if (type != 0) {
			PlayerView view;
			(view = getPlayerView()).currentFile.accumulate(-36, view, widget);
		}
	}

	@Override
	public final void onEvent(int type, Object src, Object data) {
		onMarkerUpdate(type, (ScaleNumber) src, (PlayerRoot) data);
	}

}
