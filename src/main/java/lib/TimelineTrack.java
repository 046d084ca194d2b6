/*
 * Holds the clips of one timeline row and keeps one of them selected, with positions coming from a
 * WaveformPainter layout. Each added clip reports to this track as its listener, and any event it
 * raises selects it. Removing or moving away the only clip is not done here: it goes to the owning
 * TrackView's notifyChange, which passes it to MediaTrack.removeItem. moveForward and moveBackward
 * hand a clip to the neighbouring row and carry the selection along when it is the clip the player
 * shows.
 */
package lib;

import java.io.File;

public class TimelineTrack extends FocusContainer implements EventListener {
  public final TrackView trackView;
  Layer selectedClip;

  protected TimelineTrack(TrackView view) {
    layout = new WaveformPainter(view.host);
    style.setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true);
    trackView = view;
  }

  public final void invalidate() {markDirtyFrom(this);}

  protected void addClip(Layer layer) {
    // The layer itself is the event data, so onEvent selects whichever clip fires; a newly added
    // clip becomes selected.
    layer.setListener(this, layer);
    add(layer, -1);
    layer.setTrack(this);
    setSelectedClip(layer);
  }

  protected void removeClip(Layer layer) {

    if (childCount() == 1) {trackView.notifyChange(true, layer);return;}

    remove(layer);
    markDirtyFrom(this);
  }

  public Layer getClip(int idx) {return (Layer)getChild(idx);}

  private void setSelectedClip(Layer layer) {

    if (layer != null) {selectedClip = layer;return;}

    // A null argument selects the last clip.
    selectedClip = (Layer)getChild(childCount() - 1);
  }

  public final int getStart() {return ((TypeEntry) getClip(0)).width;}

  public final void shiftClips(int start) {
    int count = childCount();
    start += getStart();

    while (--count >= 0) getClip(count).setWidth(start, false);
  }

  public boolean hasClipCount(int count) {return childCount() == count;}

  public Layer findClip(File file) {
    int count = childCount();
    Layer clip;
    // Scans from the last clip down, so the highest-indexed match wins; returns null when none
    // matches.
    do if (--count < 0) return null;while (!file.equals((clip = getClip(count)).getFile()));

    return clip;
  }

  /**
   * Latest end position among all clips except layer, 0 when there are none; passing null includes
   * every clip.
   */
  protected long totalDuration(Layer layer) {
    long total = 0;

    int count = childCount();

    while (--count >= 0) {
      Layer clip;

      if ((clip = getClip(count)) != layer) total = MathUtils.max(clip.getEndPosition(), total);
    }

    return total;
  }

  protected void releaseAll() {
    int count = childCount();
    while (--count >= 0) getClip(count).refresh();
  }

  protected final void moveForward(Layer layer) {
    MediaTrack host;
    TrackView target = (host = trackView.host).getPrevious(trackView);

    PlayerView player = trackView.host.dispatcher.session.getWorkspace().getPanelOne().getTrackView()
        .getPlayerView();

    // Throws when there is no previous row; the clip is aligned to the target's start before it
    // moves.
    if (target == null) throw new UnsupportedOperationException();

    layer.setWidth(target.getBody().getStart(), false);

    if (childCount() == 1) {
      target.getBody().addClip(layer);
      trackView.notifyChange(false, null);
    } else {
      remove(layer);
      target.getBody().addClip(layer);
    }

    if (player.currentFile == layer) {
      target.getBody().setSelectedClip(layer);
      target.getHeader().refresh();
    }

    if (!host.resolveDrop(target, -1, true, layer, -1, - 1)) layer.refresh();
  }

  protected final void moveBackward(Layer layer) {
    MediaTrack host;
    TrackView target = (host = trackView.host).getNext(trackView);
    PlayerView player = trackView.host.dispatcher.session.getWorkspace().getPanelOne().getTrackView()
        .getPlayerView();

    if (target == null) throw new UnsupportedOperationException();

    layer.setWidth(target.getBody().getStart(), false);

    if (childCount() == 1) {
      target.getBody().addClip(layer);
      trackView.notifyChange(false, null);
    } else {
      remove(layer);
      target.getBody().addClip(layer);
    }

    if (player.currentFile == layer) {
      target.getBody().setSelectedClip(layer);
      target.getHeader().refresh();
    }

    if (!host.resolveDrop(target, -1, true, layer, -1, -1)) layer.refresh();
  }

  @Override
  public final void onEvent(int event, Object source, Object data) {setSelectedClip((Layer)data);}
}
