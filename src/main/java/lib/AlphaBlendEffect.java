/*
 * Holds the blend strength that is derived from the inherited percentage and uses it to transform
 * a picture in place. applyValues must run before render, since render reads blendValue, which is
 * 0 until then. When enabled is set, render also keeps a cached copy layer and its canvas between
 * calls, so each instance carries drawing state from one frame to the next.
 */
package lib;

public class AlphaBlendEffect extends OpacityEffect
{
  
  public AlphaBlendEffect()
  {
    blendValue = 0;
  }
  
  @Slot(value=1)
  public int blendValue;
  
  @Override
  public final void applyValues(Container container, Layer lay,
                                ActionDispatcher disp, boolean ensureValues)
  {
    super.applyValues(container, lay, disp, ensureValues);
    // Recomputed from the inherited amount percentage after the superclass has stored the
    // parameters, so blendValue follows each new amount.
    blendValue = Concurrency.scaleIntByPercent(255, amount);
  }

  /**
   * Created lazily on the first enabled render and reused afterwards, together with painter, which
   * draws into it.
   */
  private PictureLoader cachedLayer;
  private Canvas painter;
  
  @Override
  public final PictureLoader render(long n, PictureLoader orig, int l, int top, int[] area)
  {
    // A null area means the whole picture, so the library call gets 0,0 and -1,-1; otherwise
    // area[8] and area[9] give the extent from l, top.
    if (area == null)
      MathUtils.transform(orig, blendValue, 0, 0, -1, -1);
    else
      ImageOps2.transform(orig, blendValue, l, top, area[8], area[9]);
    
    if (enabled)
    {
      // On the first enabled call only the cache is built and nothing is drawn back; later calls
      // copy orig into the cache and then draw the cache over orig's region.
      if (cachedLayer == null)
      {
        cachedLayer = PictureLoader.convert(orig, 0x100, false);
        painter = cachedLayer.getCanvas();
      }
      else
      {
        painter.drawPicture(orig, 0, 0);
        orig.getCanvas().drawRegion(0, 0, 0, orig.getRemaining(), orig.getFlags())
                       .drawPicture(cachedLayer, 0, 0).flush2();
      }
    }
    // The same object passed in is returned, so callers see the changes made to it.
    return orig;
  }
}
