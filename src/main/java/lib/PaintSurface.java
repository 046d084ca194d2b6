/*
 * Lets the owner paint first, through event 0, then runs the inherited overlay paint.
 */
package lib;

public final class PaintSurface extends FpsOverlay {

  public EventHandler owner;

  public PaintSurface(EventHandler owner){
    this.owner = owner;
  }

  public final void paintContent(Canvas cv){
    owner.onEvent(0, this, cv);
    super.paintContent(cv);
  }
}
