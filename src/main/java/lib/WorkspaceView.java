/*
 * One container class serves several layouts, each built by a different constructor: an empty flex
 * row, the main workspace (status panel, control panel, divider, editor pane), a six-button bar, a
 * stepped slider above a TimelineView2, and a stack of an AudioEditor under a stats overlay. The
 * getters are positional casts, so each fits only the layout whose constructor created those
 * children; getPlayButton and getTimelineView, for example, both read child 2. The stack layout
 * switches its two views with updateFocus.
 */
package lib;

public class WorkspaceView extends FocusContainer
 {
    public final StatusPanel getStatusPanel()
     {
        return (StatusPanel) getChild(0);
    }

    public final ControlPanel getPanelOne()
     {
        return (ControlPanel) getChild(1);
    }

    public final DividerLine getTimelineView()
     {
        return (DividerLine) getChild(2);
    }

    public final EditorPane getEditorPane()
     {
        return (EditorPane) getChild(3);
    }

    public WorkspaceView()
     {
        this.layout = new FlexLayout((byte) 1);
    }

    public WorkspaceView(StringTable table, ActionDispatcher host)
     {
        this.layout = new AlignRule((byte) 16);
        add(new StatusPanel(table, host), -1);

        ControlPanel tool = new ControlPanel(table, host);
        tool.setPreferredSize(-100, -60, false);
        add(tool, -1);

        add(new DividerLine(2), -1);

        EditorPane editorPane = new EditorPane(table, host);
        editorPane.setPreferredSize(-100, -40, false);
        add(editorPane, -1);
    }

    public final ImageButton getFolderButton()
     {
        return (ImageButton) getChild(0);
    }

    public final ImageButton getPlayButton()
     {
        return (ImageButton) getChild(2);
    }

    public final ImageButton getPreviewButton()
     {
        return (ImageButton) getChild(4);
    }

    /**
     * Six buttons are added, each with a pair of ids; BrowserTab finds the plus button by id 107.
     */
    public WorkspaceView(StringTable table, EventListener l)
     {
        this.layout = new FlexLayout((byte) 1);
        FontLoader.addButton(l, table, "file.png", this,
            new int[]{101, 102});
        FontLoader.addButton(l, table, "folder.png", this,
            new int[]{103, 104});
        FontLoader.addButton(l, table, "save.png", this,
            new int[]{105, 106});
        FontLoader.addButton(l, table, "plus.png", this,
            new int[]{107, 108});
        FontLoader.addButton(l, table, "scroll.png", this,
            new int[]{111, 112});
        FontLoader.addButton(l, table, "trash.png", this,
            new int[]{109, 110});
    }

    public final SteppedSliderNumber getFirstMenu()
     {
        return (SteppedSliderNumber) getChild(0);
    }

    public final TimelineView2 getLastView()
     {
        return (TimelineView2) getChild(childCount() - 1);
    }

    public WorkspaceView(MediaTrack track, ActionDispatcher host)
     {
        this.layout = new AlignRule((byte) 3);

        // The slider runs from 50 to 900 in steps of 50 and starts at 100, with largeStep and
        // largeStepThreshold both 100; changes reach host under id -17.
        SteppedSliderNumber viewer = new SteppedSliderNumber();
        PercentBar range;
        (range = viewer.setMin(50L).setMax(900L)).step = 50L;
        range.setValueNow(100L);
        viewer.largeStepThreshold = 100L;
        viewer.largeStep = 100L;
        viewer.style.fontSize = 12;
        add(viewer, -1);

        viewer.setListener(host, Integer.valueOf(-17));
        TimelineView2 timelineView;
        (timelineView = new TimelineView2(track)).
            setPreferredSize(-100, -1, true);
        timelineView.style.fontSize = 1;
        timelineView.setCaption("TimelineView");
        add(timelineView, -1);
    }

    public WorkspaceView(byte s)
     {
        this.layout = new StackLayout();
        initViews();
    }

    /**
     * The AudioEditor is added first and the overlay second, so updateFocus shows the overlay and
     * hides child 0, the editor.
     */
    public void initViews()
     {
        AudioEditor playerView = new AudioEditor();
        playerView.setPreferredSize(-100, -100, false);
        add(playerView, -1);

        updateFocus(addStatsView());
    }

    public void onShow2()
     {
    }

    protected static boolean isShowFps()
     {
        return ((Boolean) ConfigStore.getOrDefault("app", "video_show_fps", Boolean.FALSE)).booleanValue();
    }

    /**
     * Subclasses can override this; the base version reads video_show_fps on each call and returns
     * an FpsOverlay when it is true.
     */
    protected OverlayLayer createStatsView()
     {
        if (isShowFps())
         {
            return new FpsOverlay();
        }
        return new OverlayLayer();
    }

    public OverlayLayer addStatsView()
     {
        OverlayLayer overlay;

        (overlay = createStatsView()).setPreferredSize(-100, -100, true);
        overlay.style.setBaseColors(0, 0xff000000);
        add(overlay, -1);

        return overlay;
    }

    /**
     * Only children 0 and 1 are toggled: the widget passed in is shown and enabled, and whichever
     * of those two it is not is hidden and disabled.
     */
    public final void updateFocus(BaseWidget widget)
     {
        widget.setVisibleAndRefresh(true, false, false).setEnabled(true);

        if (widget == getChild(0))
         {
            getChild(1).setVisibleAndRefresh(false, false, false).setEnabled(false);
        }
        else
         {
            getChild(0).setVisibleAndRefresh(false, false, false).setEnabled(false);
        }
        // With a PlayerRoot parent that has a marker bar, any widget other than an AudioEditor
        // calls the marker bar's setMargin with -1, -1, 4, 4.
        if (getHost() != null && getHost().getMarkerBar() != null)
         {
            if (!(widget instanceof AudioEditor))
             {
                getHost().getMarkerBar().style.setMargin(-1, -1, 4, 4, true);
            }
        }
    }

    public PlayerRoot getHost()
     {
        return (PlayerRoot) this.parent;
    }

    public final OverlayLayer getStatsView()
     {
        return (OverlayLayer) getChild(1);
    }

    public final AudioEditor getFirstView()
     {
        return (AudioEditor) getChild(0);
    }

}
