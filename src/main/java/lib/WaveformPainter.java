/*
 * Lays out a TimelineTrack's clips along time. Each clip's x and width scale its start and
 * effective duration by the track width, a zoom value divided by 100, and the host's total
 * duration.
 */
package lib;

final class WaveformPainter extends ViewHelper {
  private final MediaTrack model;

  WaveformPainter(MediaTrack track) {model = track;}

  private static void paintClip(long duration, int zoom, Canvas2 canvas, int top, int trackWidth, int height, BaseWidget widget) {
    Layer layer = (Layer) widget;
    // pixels per unit of clip time
    double scale = trackWidth * zoom / 100d / duration;
    // Width 800, zoom 100 and duration 4000 give 0.2 px per unit, so start 1000 maps to x 200 and
    // duration 500 to width 100; widths never drop below 1.
    paintChild(widget, canvas, (int) (layer.startTime * scale), top, MathUtils.max(1,
                               (int) (layer.getEffectiveDuration() * scale)),(byte) 3, height, (byte) 1);
  }

  @Override
  public final boolean handleEvent(Canvas2 canvas, int top, int left, int height, BaseWidget widget) {
    paintClip(model.getDuration(), getSampleWidth(), canvas, top, getTrackWidth(), height, widget);
    return true;
  }

  private int getSampleWidth() {return (int) model.dispatcher.session.getWorkspace().getEditorPane().
      getPreviewView().getOverlay().getFirstMenu().current;}

  private int getTrackWidth() {
    // The space left after the host margin and the first row's header width.
    return model.paddedBounds.width - model.style.margin - model.getItem(0).getHeader().bounds.width;
  }

  @Override
  public final void layoutChildren(Canvas2 canvas, Rect size, ObjectList2 items) {
    int trackWidth = getTrackWidth(),height = size.height;
    size.setSize(0, 0);

    if (items.isEmpty()) return;

    long duration = model.getDuration();
    int zoom = getSampleWidth(),count = items.size();

    for (int i = 0; i < count; i++) {
      paintClip(duration, zoom, canvas, 0, trackWidth, height, (BaseWidget)items.get(i));
      size.setHeight(MathUtils.max(((BaseWidget)items.get(i)).bounds.height, size.height));
    }

    // The content is as tall as the tallest clip and ends at the last clip's right edge.
    BaseWidget last = (BaseWidget)items.get(items.size() - 1);
    size.setWidth(last.bounds.x + last.bounds.width);
  }
}
