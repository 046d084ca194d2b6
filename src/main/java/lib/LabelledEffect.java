/*
 * Adds the inherited value to the frame grabber as a single video filter string at render time.
 */
package lib;

public class LabelledEffect extends FormatOption
{
  
  @Override
  public final void onRender(FilteredFrameGrabber was, int timeCode)
  {
    was.addVideoFilter(true, new String[]{value});
  }


}
