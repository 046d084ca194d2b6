/*
 * Listens for events and, when the event's source name equals the expected name, asks the
 * handler's root window to process request 3 with the target file, throwing if the window returns
 * a negative result.
 */
package lib;

import java.io.File;

final class FileWriteCallback
  implements EventListener
{
  private final String expectedName;
  
  private final BaseWidget handler;
  

  FileWriteCallback( String n, BaseWidget handler)
  {
    this.expectedName = n;
    this.handler = handler;
  }
  

  @Override
  public final void onEvent( int id, Object source, Object target)
  {
    String sourceName = (String) source;
    File destination = (File) target;
    if (this.expectedName.equals( sourceName))
    {
      int result = ViewHelper.getRootWindow( this.handler).request( 3, destination);
      if (result < 0) {
        throw new UnsupportedOperationException( Integer.toString( result));
      }
    }
  }
}
