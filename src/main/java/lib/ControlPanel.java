/*
 * Builds the track view, the effect button panel handed to it, and a toolbar, all sharing one
 * string table and one dispatcher.
 */
package lib;

public final class ControlPanel extends FocusContainer {
  public final ActionDispatcher source;
  public ToolbarPanel scrollBar;

  public ControlPanel(StringTable strings, ActionDispatcher dispatcher) {
    layout = new AlignRule((byte) 1);
    source = dispatcher;
    ChannelAddPanel addPanel = new ChannelAddPanel(strings, dispatcher);
    PlayerRoot trackView;
    (trackView = new PlayerRoot(this, addPanel, strings)).setPreferredSize(-50, -100, true);
    add(trackView, -1);
    add(addPanel, -1);
    scrollBar = new ToolbarPanel(trackView, strings, dispatcher);
    scrollBar.setPreferredSize(-50, -100, true);
    add(scrollBar, -1);
  }

  /**
   * Both getters rely on the add order in the constructor: track view at 0, add panel at 1.
   */
  public final PlayerRoot getTrackView() {return (PlayerRoot) getChild(0);}

  public final ChannelAddPanel getAddPanel() {return (ChannelAddPanel) getChild(1);}
}
