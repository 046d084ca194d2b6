/*
 * Writes a GIF from the clip between the two marker times, taking one frame per fixed step in
 * milliseconds. It reads ExportParams instead of the base job, so it must be queued with those
 * arguments.
 */
package lib;

public class VideoEncoder
  extends FileExporter
{
  @Override
  public final void readArgs( ValueReader r)
  {
    this.job = new ExportParams( r);
  }
  
  
  @Override
  public final boolean execute( StringTable rsb)
  {
    GifWriter g = new GifWriter();
    // The step is 1000 divided by the stored value, rounded: 4 gives 250 ms, and the GIF delay
    // becomes 250 / 10 = 25.
    double frameInterval = (int) Math.round( 1000.0D / ((ExportParams) this.job).frameIntervalMs);
    g.delay =  Math.round( (int) frameInterval / 10.0F);
    

    int quality = ((ExportParams) this.job).quality;
    if (quality >= 0) {
      g.quality = quality;
    }
    this.fileName = ExportSupport.buildOutputName( this.job.outputDir, 
      this.job.baseName, null);
    g.setOutput( this.fileName);
    
    ProgressTracker et = new ProgressTracker( 1);
    // Progress is measured against the span, so timestamps map onto 0 to 100.
    et.stepTotal = ((ExportParams) this.job).endTime - ((ExportParams) this.job).startTime;
    
    FramePlayer stream = ExportSupport.openEncoder( 
      this.job.tempDir, this.job.range, ((ExportParams) this.job).startTime, this.job.count);
    try
    {
      PictureLoader tex = null;
      long frameTime = ((ExportParams) this.job).startTime;
      long endTime = ((ExportParams) this.job).endTime;
      
      while (true)
      {
        long timestamp = stream.getTimeMillis();
        // frames before the next wanted time are skipped
        if (timestamp < frameTime) {
          stream.fillTexture( tex, false);
          continue;
        }
        
        tex = stream.fillTexture( tex, true);
        
        frameTime += frameInterval;
        // The frame that pushes the next time past endTime is fetched but not written; start 0,
        // end 1000 and step 250 write frames at 0, 250, 500 and 750.
        if (frameTime > endTime) {
          g.finish();
          this.progress = 100;
          return true;
        }
        g.writeFrame( tex);
        
        float frameCount = et.percentDone( timestamp - ((ExportParams) this.job).startTime);
        // Clamped because percentDone can exceed 100 near the end.
        this.progress = ((int) (100.0F > frameCount ? frameCount : 100.0F));
      }
    }
    finally
    {
      stream.stop( false);
    }
  }
}
