/*
 * One timeline row: a PlayerPanel header at child 0 and a TimelineTrack body at child 1, owned by
 * a MediaTrack. A row is built either around one given clip or read from a ValueReader as a clip
 * count followed by tagged clips. The body reports through notifyChange when its only clip is
 * removed or moved away.
 */
package lib;

import java.io.File;

public class TrackView extends FocusContainer {
  final MediaTrack host;

  private TrackView(MediaTrack track) {
    layout = new FlexLayout((byte) 1);
    host = track;
  }

  public TrackView(MediaTrack track, StringTable strings, Layer layer) {
    this(track);
    addClipTrack(strings, layer);
  }

  private void addPanels(StringTable strings, TimelineTrack body) {
    add(new PlayerPanel(body, strings), -1);
    add(body.setPreferredSize(-100, -1, true), -1);
  }

  protected void addClipTrack(StringTable strings, Layer layer) {
    TimelineTrack body = new TimelineTrack(this);
    body.addClip(layer);
    addPanels(strings, body);
  }

  public TrackView(MediaTrack track, IntList ids, String name, File file, StringTable strings, ValueReader reader) {
    this(track);
    FileBrowser browser = track.dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser();
    TimelineTrack body = new TimelineTrack(this);
    int count = reader.readInt();

    while (--count >= 0) {
      // each clip starts with its type tag
      int type;
      // Tags a, v, s, i and t select the clip class; any other tag throws and stops reading.
      switch (type = reader.readInt()) {
        case 'a': {
          body.addClip(new Clip(reader, ids, name, file));
          break;
        }
        case 'v': {
          body.addClip(new ScaledClip(browser, reader, ids, name, file));
          break;
        }
        case 's': {
          body.addClip(new ScaledFrameItem(reader, ids, name, file));
          break;
        }
        case 'i': {
          body.addClip(new FileLayer(reader, ids, name, file));
          break;
        }
      case 't':{
        body.addClip(new SubtitleDocument(reader,ids,name,file,strings));
        break;
      }
        default:throw new UnsupportedOperationException(String.valueOf(type));
      }
    }

    // Panels are added only after every clip is read, which keeps the header at 0 and the body at
    // 1.
    addPanels(strings, body);
  }

  @Override
  public final void paintContent(Canvas canvas) {
    // Draws a centre line from the header's getRemaining() x to the host's width: height 41 gives
    // y 20. Children paint over it afterwards.
    int half = paddedBounds.height >> 1;
    canvas.setThickness(1);
    canvas.setStyle(style.colorNormal);
    canvas.drawLine(getHeader().getRemaining(), half, host.paddedBounds.width, half);
    super.paintContent(canvas);
  }

  public final void releaseClips() {getBody().releaseAll();}

  public final long getEnd() {return getBody().totalDuration(null);}

  public final PlayerPanel getHeader() {return (PlayerPanel) getChild(0);}

  public final TimelineTrack getBody() {return (TimelineTrack) getChild(1);}

  protected final void notifyChange(boolean removed, Layer layer) {host.removeItem(this, removed, layer);}

  /** Takes the clip out of this row; the row stays. */
  public final void detachLayer(Layer layer) {
    TimelineTrack body = getBody();
    body.remove(layer);
    // A removed selection falls back to the last remaining clip.
    if (body.selectedClip == layer) body.selectedClip = body.getClip(body.childCount() - 1);
    body.invalidate();
  }
}
