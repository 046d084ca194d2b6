/*
 * A timeline entry for one media track that draws time labels over scale bars and passes commands
 * to its own ItemController. paintContent places each entry's first time value at an x pixel
 * scaled by the list panel width over the track duration. visit copies marker values from a
 * ScaleNumber into entries, trims each list to its first value, repaints, and writes the trimmed
 * set back. accumulate and dispatch both end in handleCommand for the same track.
 */
package lib;

import java.util.Map;

public final class TimelineView2 extends TypeEntry {

  public final MediaTrack model;
  public final ItemController controller;

  public TimelineView2(MediaTrack model){
    super(null, 0, 0, null);
    this.model = model;
    this.controller = new ItemController(model);
  }

  public final Appearance createStyle(){
    return super.createStyle().setMargin(0, 0, 0, 0, true).setPadding(0, 0, 0, 0, true).setBorderAndColor(0, 0x123456);
  }

  public final boolean isLongPressEnabled(){
    return true;
  }

  public final boolean canHandleLongPress(){
    return false;
  }

  public final String getTypeArgument(){
    return null;
  }

  public final int getTypeCode(){
    return 0x5f;
  }

  public final boolean isHidden(){
    return false;
  }

  public final boolean isFixed(){
    return false;
  }

  public final boolean isVisible(){
    return false;
  }

  public final void paintContent(Canvas canvas){
    // With no entries the method returns before the canvas handle is saved or any state is
    // changed.
    if (entries.isEmpty()) return;

    int pixelWidth = ((SeekBarView) model.dispatcher.listPanel).bounds2.width;

    // Shifts drawing so x = 0 lines up with the first item's body. The scroll offset is then
    // subtracted so labels move with the scroll.
    int leftEdge = model.getItem(0).getBody().paddedBounds.x - super.paddedBounds.x;
    Object handle = canvas.getHandle();
    canvas.translate(leftEdge, 0.0);

    canvas.attach(style.getFont());
    canvas.moveTo(super.paddedBounds.width, super.paddedBounds.height);

    canvas.translate(-((ScrollContainer) model).scrollOffset2, 0.0);
    
    long span = model.getDuration();
    super.drawBars(canvas, false, pixelWidth, super.paddedBounds.height, span);
    
    for(Map.Entry entry : (Iterable<Map.Entry>) entries.keys()){
    	canvas.setStyle(((Integer)entry.getKey()).intValue());
    
    	// Pixel position is width × time / duration plus 4. With width 800, time 30,000 and
    	// duration 120,000 the label lands at 204.
    	int u = (int) (pixelWidth * (Long)((ObjectList2)entry.getValue()).get(0) / span) + 4;
    	int timeMs = (int)(((Long)((ObjectList2)entry.getValue()).get(0)).longValue());

        canvas.drawCell(Bytes.formatTime(timeMs, ":", null, new CharBuffer()), u);
    }

    // Restores the handle saved before the font was attached.
    canvas.attach(handle);
  }

  public final void visit(ScaleNumber b){
	entries.copy2();
	b.copyTo(entries);
    // Keeps only the first value of each list, which is the one paintContent reads.
    for(ObjectList2 ls : (Iterable<ObjectList2>) entries.values()){
    	while(ls.size() > 1) ls.removeLast();
    }

    ViewHelper.repaint((Button) this, (Rect) null);

    // The source is cleared and refilled, so it ends up holding the trimmed lists as well.
    b.clear(false);
    b.addAll(entries);
  }

  public final long getSpan(){
    return model.getDuration();
  }

  public final int measureWidth(Canvas2 source, int x, int y, int w, int h){
    return 1;
  }

  public final int measureHeight(Canvas2 source, int x, int y, int w, int h){
    return 1;
  }

  /**
   * The PlayerView argument is ignored, and no source layer is passed on.
   */
  public final void accumulate(int command, PlayerView p, Button b){
    dispatch(command, (Layer) null, b);
  }

  public final void dispatch(int command, Layer source, Button v){
    controller.handleCommand(command, model, source, v);
  }
}
