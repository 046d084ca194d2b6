/*
 * Extends the export settings with a frame interval, a quality and a time span, which are
 * serialized after the base fields. The span comes from the first entry of two marker lists in the
 * map and is ordered so startTime is never larger than endTime.
 */
package lib;

import java.io.File;

final class ExportParams
  extends ExportJob
{
  protected final double frameIntervalMs;
  
  protected final int quality;
  
  protected final long startTime;
  
  protected final long endTime;
  
  
  protected ExportParams( SortedMap store, Dimension2 range, String baseName, int mode, int index, File outputDir, File cacheDir, int count, double frameIntervalMs, int quality)
  {
    super( store, range, baseName, mode, index, outputDir, cacheDir, count);
    

    this.frameIntervalMs = frameIntervalMs;
    this.quality = quality;
    
    // Both marker keys must be present in the map, or the lookup yields null and this line throws.
    long t1 = ((Long) ((ObjectList2) store.get( 
      Integer.valueOf( -5452717))).get( 0)).longValue();
    long t2 = ((Long) ((ObjectList2) store.get( 
      Integer.valueOf( -13792021))).get( 0)).longValue();
    // Example: first markers 5000 and 2000 give startTime 2000 and endTime 5000, whichever list
    // holds which.
    this.startTime = MathUtils.min( t1, t2);
    this.endTime = MathUtils.max( t1, t2);
  }
  
  
  protected ExportParams( ValueReader r)
  {
    super( r);
    this.frameIntervalMs = r.readDouble();
    this.quality = r.readInt();
    this.startTime = r.readLong();
    this.endTime = r.readLong();
  }
  
  
  @Override
  protected void writeTo( ValueWriter w)
  {
    // The base fields go first, matching the order the ValueReader constructor consumes them.
    super.writeTo( w);
    w.writeDouble( this.frameIntervalMs);
    w.writeInt( this.quality);
    w.writeLong( this.startTime);
    w.writeLong( this.endTime);
  }
}
