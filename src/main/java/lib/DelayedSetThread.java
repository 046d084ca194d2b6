/*
 * Named thread that sleeps two seconds and then writes its value into the owner's scaleType,
 * casting the owner to ImageViewer; an interrupt only shortens the wait.
 */
package lib;

final class DelayedSetThread
  extends Thread
{
  private OverlayLayer owner;
  
  private final int value;
  

  DelayedSetThread( OverlayLayer layer, String s, int v)
  {
    super( s);
    this.owner = layer;
    this.value = v;
  }
  

  @Override
  public final void run()
  {
    try
    {
      Thread.sleep( 2000L);
    } catch (InterruptedException e) {}
    
    ((ImageViewer) this.owner).scaleType = this.value;
  }
}
