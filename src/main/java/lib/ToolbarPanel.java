/*
 * A player root that rewires its inherited toolbar buttons and adds three selects tagged 315–317,
 * whose events go to the dispatcher. It keeps its marker bar in step with the parent root and the
 * list panel. toggleMode moves this panel between the parent ControlPanel and a separate
 * FrameDisplay; overlay is non-null exactly while the panel is detached, and onFocusGained and
 * toggleLayout check it. refreshItems fills the selects from a track's clips, and readValue parses
 * the chosen label back into a number.
 */
package lib;

public final class ToolbarPanel extends PlayerRoot {
  /**
   * The parent ControlPanel, recorded when the panel is detached. It is null while attached.
   */
  public ControlPanel overlay;

  public ToolbarPanel(PlayerRoot root, StringTable resources, ActionDispatcher listener_) {
    super(root.window, null, resources);

    PlayerRoot root2 = root;
    StringTable strings = resources;
    ActionDispatcher listener = listener_;

    MarkerBar bar = getMarkerBar();
    // The border colour comes from the list panel's normal colour.
    bar.style.setBorderNotified(bar.style.borderSize, 0x123456, listener.listPanel.style.colorNormal);

    PlayerView ws = getPlayerView();
    PlayerView panel = ws;

    ImageButton b;

    // Buttons are found by their tag through indexOfChild, so their positions in the view do not
    // matter.
    b = (ImageButton) ws.getChild(FontLoader.indexOfChild(ws, 308));
    FontLoader.configureButton(b, 0, "film.png", resources, '\n', 314);

    // The tag-303 button gets the detach listener and is moved to index 2.
    b = (ImageButton) panel.getChild(FontLoader.indexOfChild(panel, 303));
    FontLoader.configureButton(b, 0, "copy.png", resources, '\n', 320);

    b.setListener(new EventListener() {
      public final void onEvent(int type, Object source, Object context_) {
        toggleMode(true);
      }
    }, null);

    panel.add(b, 2);
    panel.removeAt(FontLoader.indexOfChild(panel, 305));
    // The tag-311 button becomes the left seek button and is also moved to index 2, ahead of the
    // one placed there just before.
    b = (ImageButton) panel.getChild(FontLoader.indexOfChild(panel, 311));
    Button seekButtonL = b;

    FontLoader.configureButton(b, 0, "to-left.png", resources, '\n', 312);
    panel.add(seekButtonL, 2);

    ws = root2.getPlayerView();

    // The right seek button lives in the parent root's view. Its listener receives the parent's
    // marker bar as context.
    Button seekButtonR = (ImageButton) ws.getChild(FontLoader.indexOfChild(ws, 311));
    MarkerBar parentBar = root2.getMarkerBar();
    final ToolbarPanel toolbar = this;

    seekButtonR.setListener(new EventListener() {
      public final void onEvent(int type, Object source, Object context_) {
        ImageButton button = (ImageButton) source;
        PercentBar bar2 = (ScaleNumber) context_;

        int seekAmount = type;

        PlayerView view = (PlayerView) ViewHelper.getChildByPath(button, 1);

        // shift by the start of the shown file while the play button is highlighted
        if(view.createMarkerBar().useSecondary){
          // Secondary-only mode is switched off around the update and back on afterwards. A
          // position of 2,000 over a file starting at 5,000 sets 7,000.
          Layer layer2 = (Layer) view.currentFile;
          view.createMarkerBar().setSecondaryOnly(false);
          toolbar.getMarkerBar().setValueAt(bar2.current + layer2.startTime, seekAmount, true);
          view.createMarkerBar().setSecondaryOnly(true);
          return;
        }

        toolbar.getMarkerBar().setValueAt(bar2.current, seekAmount, true);
      }
    }, parentBar);

    seekButtonL.setListener(new EventListener() {
      public final void onEvent(int type, Object source, Object context_) {
        ScaleNumber b2 = (ScaleNumber) context_;
        int seekAmount = type;

        try{
          Layer layer2 = (Layer) toolbar.window.getTrackView().getPlayerView().currentFile;
          // Converts back by subtracting the file's start time. If the lookup throws
          // IndexOutOfBounds, the bar is set to max − 1.
          b2.setValueAt(toolbar.getMarkerBar().current - layer2.startTime, seekAmount, true);
        }catch(IndexOutOfBoundsException exception){
          b2.setValueNow(((PercentBar) b2).max - 1L);

        }
      }
    }, parentBar);

    // Under exclusive audio focus the player layout starts hidden.
    if(AudioFocusProcessor.isExclusiveFocus()){
      panel.getLayout().setVisibleAndRefresh(false, false, false);
    }

    // The tag serves as both the tooltip string id and the Integer context the dispatcher
    // receives. Each select follows the panel's visibility.
    ValuedSelect select = new ValuedSelect();
    select.setToolTip(strings.getString(315, null));
    select.setListener(listener, Integer.valueOf(315));
    select.setVisibleAndRefresh(panel.visible, false, false);
    panel.add(select, -1);

    select = new ValuedSelect();
    select.setToolTip(strings.getString(316, null));
    select.setListener(listener, Integer.valueOf(316));
    select.setVisibleAndRefresh(panel.visible, false, false);
    panel.add(select, -1);

    select = new ValuedSelect();
    select.setToolTip(strings.getString(317, null));
    select.setListener(listener, Integer.valueOf(317));
    select.setVisibleAndRefresh(panel.visible, false, false);
    panel.add(select, -1);

    final SeekBarView listPanel = listener.listPanel;
    // Changes from the list panel move the marker bar only while it is visible.
    // super.onMarkerUpdate is called directly, so this class's override does not push the position
    // back to the list panel.
    listPanel.setListener(new EventListener() {
      public final void onEvent(int evtType, Object evtSource, Object evtData) {
        SeekBarView sourceBar = (SeekBarView) evtSource;
        ScaleNumber b2 = (ScaleNumber) evtData;
        int evt = evtType;
        SeekBarView seekBar = sourceBar;

        if (b2.visible) {
          b2.moveByFraction(seekBar.position, evt);
          ToolbarPanel.super.onMarkerUpdate(evt, b2, ToolbarPanel.this);
        }
      }
    }, getMarkerBar());
  }

  public final ScenePlayerPanel getPanel(){
    return (ScenePlayerPanel) super.getLayout();
  }

  public final WorkspaceView createLayout(){
    return new ScenePlayerPanel();
  }

  public final ScaleNumber createMarkerBar(){
    return new MarkerBar();
  }

  /**
   * true restores the add panel's preferred size and gives the track view size −50, −100; false
   * collapses both to zero.
   */
  private void updateSize(boolean toggle){
    if(toggle){
      window.getAddPanel().setPreferredSize(-1, -1, false);
      window.getTrackView().setSize(-50, -100);

    }else{
      window.getAddPanel().setPreferredSize(0, 0, false);
      window.getTrackView().setSize(0, 0);
    }
  }

  public final void toggleLayout(){
    // Does nothing while detached.
    if (overlay != null) return;

    updateSize(hasSavedState());

    super.toggleLayout();
  }

  /**
   * sync is false only when called from onFocusGained, which skips the root window refresh on
   * reattach.
   */
  protected final void toggleMode(boolean sync){

    GameCanvas widget = ViewHelper.getRootWindow(this);

    if(overlay == null){
      // Saved layout state is unwound before detaching.
      if(hasSavedState()) toggleLayout();
      overlay = (ControlPanel) parent;

      ToolbarPanel panel = this;
      panel.getPlayerView().getFullViewButton().setVisibleAndRefresh(false, false, false);
      Container b = new FocusContainer();
      b.layout = new FlexLayout((byte) 1);

      Container b3 = b;
      ToolbarPanel toolbar = panel;

      b3.add(toolbar, -1);

      GameCanvas frameCanvas;

      // The new canvas matches the root window's type and shares its picture. The window name gets
      // a "-2" suffix.
      frameCanvas = widget instanceof BufferedContent ? (GameCanvas) new BufferedContent(b3) : new GameCanvas(b3);
      frameCanvas.setPicture(widget.getPicture());

      new FrameDisplay(frameCanvas, widget.backend.getName() + "-2").show();

      // Moves the parent's track view to −100, −100 once this panel has left it.
      overlay.getTrackView().setPosition(-100, -100, false);
      overlay.getTrackView().refresh();

    }else{
      // Reattaching clears overlay, shows the full-view button again, unwinds any saved state in
      // the window's track view and restores full sizes.
      overlay.add(this, -1);
      overlay = null;
      if(sync) widget.refresh();

      getPlayerView().getFullViewButton().setVisibleAndRefresh(true, false, false);

      if(window.getTrackView().hasSavedState()){
        window.getTrackView().toggleLayout();
      }

      updateSize(true);
      refresh();
    }
  }

  public final void onFocusGained(){
    if(overlay != null){
      // Failures are logged so focus handling still completes.
      try{
        toggleMode(false);
      }catch(Exception exception){
        Log.log((byte) 4, exception);
      }
    }else super.onFocusGained();
  }

  public final void seekTo(long value){
    getMarkerBar().setValueAt(value, 0, true);
  }

  private static void addLabel(ValuedSelect select, String s, StringTable resources){
    // Duplicate labels are skipped. Each display text is string 500 followed by the label.
    if(select.indexOf(s) >= 0) return;

    select.addItem(s, resources.getString(500, null) + " " + s);
  }

  public final void refreshItems(MediaTrack track){
    PlayerView ws = getPlayerView();
    PlayerView panel = ws;
    ValuedSelect a1 = (ValuedSelect) ws.getChild(FontLoader.indexOfChild(ws, 315));
    ValuedSelect a2 = (ValuedSelect) panel.getChild(FontLoader.indexOfChild(panel, 316));
    ValuedSelect a3 = (ValuedSelect) panel.getChild(FontLoader.indexOfChild(panel, 317));

    a1.clearItems();
    a2.clearItems();
    a3.clearItems();

    StringTable strings = window.source.resources;
    int count = track.childCount();

    for(int i = 0; i < count; i++){
      // Only each item's first clip is read. Its width becomes the label, and the type code
      // chooses which select gets it.
      Layer layer = track.getItem(i).getBody().getClip(0);
      String label = Integer.toString(((TypeEntry) layer).width);

      switch(layer.getTypeCode()){
      case 97:
        addLabel(a2, label, strings); break;
      case 105:
      case 118:
        addLabel(a1, label, strings); break;
      case 115:
      case 116:
        addLabel(a3, label, strings); break;
      default:
        break;
      }

    }

    a1.refresh();
    a2.refresh();
    a3.refresh();

    // a3 is shown only if it has items. The first non-empty select among a1 and a2 is shown and
    // selected; a2's visibility is left alone when a1 has items. a3 is selected only when both are
    // empty.
    a3.setVisibleAndRefresh(! a3.isEmpty(), false, false);

    if(a1.isEmpty()){
      a1.setVisibleAndRefresh(false, false, false);
      if(a2.isEmpty()){
        a2.setVisibleAndRefresh(false, false, false);
        a3.selectIndex(a3.selected2, true, true);
      }else{
        a2.setVisibleAndRefresh(true, false, false);
        a2.selectIndex(a2.selected2, true, true);
      }
    }else{
      a1.setVisibleAndRefresh(true, false, false);
      a1.selectIndex(a1.selected2, true, true);
    }

  }

  public final int readValue(int tag){
    PlayerView ws = getPlayerView();
    ValuedSelect item = (ValuedSelect) ws.getChild(FontLoader.indexOfChild(ws, tag));

    // Returns −1 for an empty select. Otherwise the whole label text is parsed as a number.
    if(item.isEmpty()) return -1;

    String s = item.describe();
    return (int) Bytes.parseNumber(s, 0, s.length());
  }

  public final int getCount(){
    // Reads the number chosen in the tag-317 select.
    return readValue(317);
  }

  public final void onMarkerUpdate(int f, ScaleNumber source, PlayerRoot target){
    super.onMarkerUpdate(f, source, target);
    // After the inherited update, the list panel is moved to the marker's fraction.
    window.source.listPanel.setPosition(source.getFraction());
  }

}
