/*
 * Hands each paint to the owner as event 0 with the canvas, then paints the inherited layer.
 */
package lib;

public final class PaintView extends OverlayLayer {

  public EventHandler owner;

  public PaintView(EventHandler owner){
    this.owner = owner;
  }

  public final void paintContent(Canvas cv){
    owner.onEvent(0, this, cv);
    super.paintContent(cv);
  }
}
