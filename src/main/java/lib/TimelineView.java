/*
 * Builds a container from three children added in a fixed order: a header strip, a media track,
 * and a workspace view built on that track. The getters fetch children by index, so they depend on
 * that order.
 */
package lib;

public final class TimelineView extends FocusContainer {
   public TimelineView(StringTable strings, ActionDispatcher dispatcher) {
      this.layout = new AlignRule((byte)16);
      ActionDispatcher actions = dispatcher;
      StringTable table = strings;
      TimelineView container = this;
      PlainWidget header;
      (header = new PlainWidget()).setPreferredSize(-100, 10, true);
      header.toolTipMode = 1;
      header.setListener(actions.listPanel, null);
      container.add(header, -1);
      MediaTrack track;
      (track = new MediaTrack(table, actions)).setPreferredSize(-100, -100, true);
      container.add(track, -1);
      container.add(new WorkspaceView(track, actions), -1);
   }

   public final MediaTrack getTrack() {
      // Index 1 holds only because the header is added before the track.
      return (MediaTrack)this.getChild(1);
   }

   public final WorkspaceView getOverlay() {
      return (WorkspaceView)this.getChild(2);
   }
}
