/*
 * Worker thread that fills int buffers taken from frameQueue with the PngFile's frames, counting
 * the frame index down from the last to 0, and pushes each filled buffer to outQueue.
 */
package lib;

import java.io.IOException;

/* prepares frames for encoder */
final class EncodeWorker extends Thread
{
  private ClipExporter owner;
  private final PngFile frameBuffer;
   
  private final LinkedBag frameQueue, outQueue;
  
  EncodeWorker(ClipExporter oP, PngFile fb, 
     LinkedBag in, LinkedBag out) {owner = oP; frameBuffer = fb; frameQueue = in; outQueue = out;};
  
  @Override
  public final void run()
  {
    try
    {
      for(int y = frameBuffer.getFrameCount(); owner.running && (--y >= 0);) 
      {
        int[] buff;
        // Retries while getAt returns null, so only a cleared owner.running ends the wait early.
        do
        {
          buff = (int[])frameQueue.getAt(10_000L);
          if(!owner.running) return;
        }
        while(buff == null);
        frameBuffer.currentFrame = y;
        frameBuffer.readCurrentFrame(buff);
        outQueue.push(buff);
      };
    }
    catch(RuntimeException o)
    {
      Log.log((byte) 4, o);
    }
    catch(InterruptedException v) {};
  };
};
