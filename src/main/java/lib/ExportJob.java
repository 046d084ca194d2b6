/*
 * Carries the settings of one still-frame export: a map of marker lists, an optional size, a base
 * name, a mode, an index, an output directory, a second file and a count. A job is built either
 * from explicit values or from a ValueReader, and writeTo emits the fields in the exact order that
 * constructor reads them.
 */
package lib;

import java.io.File;

class ExportJob
{
  protected final SortedMap store;
  protected final Dimension2 range;
  protected final String baseName;
  protected final int mode;
  protected final int index;
  protected final File outputDir;
  protected final File tempDir;
  protected final int count;
  
  
  protected ExportJob( SortedMap store, Dimension2 range, String baseName, int mode, int index, File outputDir, File tempDir, int count)
  {
    this.store = store;
    this.range = range;
    this.baseName = baseName;
    this.mode = mode;
    this.index = index;
    this.outputDir = outputDir;
    this.tempDir = tempDir;
    this.count = count;
  }
  
  
  protected ExportJob( ValueReader r)
  {
    // The read order must mirror writeTo field for field (entries, optional size, name, mode,
    // index, two paths, count), or every later value is read from the wrong position.
    this.store = ((SortedMap) r.readPairMap( new FlexMap(), -1, -1));
    this.range = r.readOptionalPair();
    this.baseName = r.readString( -1);
    this.mode = r.readInt();
    this.index = r.readInt();
    this.outputDir = new File( r.readString( -1));
    this.tempDir = new File( r.readString( -1));
    this.count = r.readInt();
  }
  
  
  /** Writes what {@link #ExportJob(ValueReader)} reads. */
  protected void writeTo( ValueWriter w)
  {
    w.writeEntries( this.store);
    // A presence flag goes before the size so that a null range survives the round trip.
    w.writeBoolean( this.range != null);
    if (this.range != null) {
      w.writeInt( this.range.width);
      w.writeInt( this.range.height);
    }
    w.writeString( this.baseName);
    w.writeInt( this.mode);
    w.writeInt( this.index);
    w.writeString( this.outputDir.getPath());
    w.writeString( this.tempDir.getPath());
    w.writeInt( this.count);
  }
}
