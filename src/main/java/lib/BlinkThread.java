/*
 * Flashes a button by setting its style's base colors, sleeping 500 ms, then zeroing the second
 * color; any exception is swallowed.
 */
package lib;

final class BlinkThread
  extends Thread
{
  private final Button button;
  
  
  BlinkThread( Button b)
  {
    this.button = b;
  }
  

  @Override
  public final void run()
  {
    try
    {
      this.button.style.setBaseColors( 1193046, -16776961);
      
      Thread.sleep( 500L);
      this.button.style.setBaseColors( 1193046, 0);
    } catch (Exception e) {}
  }
}
