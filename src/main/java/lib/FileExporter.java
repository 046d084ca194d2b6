/*
 * Runs in the job queue and writes still frames from a clip to image files. writeArgs serializes
 * the ExportJob built by the panel and readArgs rebuilds it, so a fresh instance can execute it.
 * execute opens the frame source and, by mode, writes either one frame or one file per marker
 * time, updating progress and the file name that getDetails reports. The source is stopped in a
 * finally block whether or not writing succeeds.
 */
package lib;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileExporter
  extends Job
{
  protected int progress = 0;
  
  protected String fileName;
  
  protected ExportJob job;
  
  
  @Override
  public final int getProgress()
  {
    return this.progress;
  }
  
  
  @Override
  public final String getDetails()
  {
    return this.fileName;
  }
  
  
  @Override
  public final void writeArgs( ValueWriter w, Object... args)
  {
    this.job = ((ExportJob) args[ 0]);
    this.job.writeTo( w);
  }
  
  

  @Override
  public void readArgs( ValueReader r)
  {
    // Subclasses override this to read their own extended settings.
    this.job = new ExportJob( r);
  }
  

  /**
   * Seeks to the time, grabs that frame as a texture and writes it to the named file, passing the
   * job's name and index along to the texture writer.
   */
  private static void writeSegment(FramePlayer stream, long frameTime, String fileName, String file, int quality)
    throws IOException
  {
    stream.seekToMillis( frameTime);
    PictureLoader tex = stream.fillTexture( null, true);
    
    AppSupport.init();
    FileOutputStream fos = new FileOutputStream( fileName);
    tex.writeTo( fos, true, file, quality);
  }
  
  private void writeChannel( FramePlayer stream, ExportJob job, ProgressTracker et, int key, char group) throws IOException
  {
    ObjectList2 values = (ObjectList2) job.store.get( Integer.valueOf( key));
    // A mode whose marker key is absent writes nothing for that channel.
    if (values == null) {
      return;
    }
    // stepTotal is one less than the marker count, so the last index reaches it exactly; 5 markers
    // give 4.
    et.stepTotal = (values.size() - 1);
    
    int count = values.size();
    for (int i = 0; i < count; i++) {
      // Each file gets the channel letter and its position, such as A-0, A-1, so outputs of one
      // run differ.
      String output = group + "-" + i;
      
      this.fileName = ExportSupport.buildOutputName( job.outputDir, job.baseName, output);
      
      writeSegment( stream, ((Long) values.get( i)).longValue(), this.fileName, 
        job.baseName, job.index);
      
      this.progress = ((int) et.percentDone( i));
    }
  }
  
  

  @Override
  public boolean execute( StringTable rsb)
    throws IOException
  {
    // A seek time of -1 leaves the source unseeked; writeSegment seeks for every frame itself.
    FramePlayer stream = 
      ExportSupport.openEncoder( this.job.tempDir, this.job.range, -1L, this.job.count);
    
    try
    {
      ExportJob job = this.job;
      int mode = job.mode;
      ProgressTracker et = new ProgressTracker(1);
      
      // 10101 writes the single stored frame, 10103 writes the A markers, 10104 the B markers, and
      // 10102 both, with a two-step tracker reset between the channels.
      switch (mode) {
      case 10101: 
        this.fileName = 
          ExportSupport.buildOutputName( job.outputDir, job.baseName, null);
        
        writeSegment( stream, ((Long) ((ObjectList2) job
          .store.get( Integer.valueOf( 0))).get( 0)).longValue(), 
          
          this.fileName, job.baseName, job.index);
        
        this.progress = 100;
        break;
      case 10104: 
        writeChannel( stream, job, et, -13792021, 'B');
        break;
      case 10103: 
        writeChannel( stream, job, et, -5452717, 'A');
        break;
      case 10102: 
        et = new ProgressTracker( 2);
        writeChannel( stream, job, et, -5452717, 'A');
        
        et.reset();
        writeChannel( stream, job, et, -13792021, 'B');
        
        this.progress = 100;
        break;
      default: 
        throw new IllegalArgumentException( String.valueOf( job.mode));
      }
      
    } finally {
      stream.stop( false);
    }
    
    return true;
  }
}
