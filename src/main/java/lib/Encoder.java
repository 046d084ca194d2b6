/*
 * Writes a frame file: the constructor emits a header, each frame's rows are written through
 * UpRowEncoder, and the frame's start and end byte offsets are stored under its moment. finish()
 * then appends this table of entries followed by the table's own offset as a long. Calls must run
 * in order: construct, encode frames, then finish or close.
 */
package lib;

import java.io.OutputStream;

/**
 * Base class for frame file encoders: writes the header, the filtered rows of each
 * frame and an index of frame offsets.
 */
public class Encoder {

  /**
   * Its count is the number of bytes written so far; frame and table offsets are read from it.
   */
  protected final CountingOutputStream output;
  protected final ValueWriter writer;
  protected final int stride;
  protected final int count;
  
  protected final ParallelArrayMap entries = new ParallelArrayMap();

  public Encoder(OutputStream output, int width, int height, float fps) {
    this.stride = width;
    this.count = height;
    this.output = new CountingOutputStream(output);
    this.writer = new ValueWriter(this.output);
    
    // Header order is a byte 1, the flags byte, width, height, then fps.
    writer.write(1);
    writer.write(getFlags());
  
    writer.writeInt(width);
    writer.writeInt(height);
    writer.writeFloat(fps);
  }
  
  protected int getFlags() {
    return 0;
  }

  public void encodeFrame(long moment, int[] pixels, ByteSink tail, boolean addToList) {
    // The offset is taken before any row is written so that, with the count after the rows, the
    // entry spans the whole frame.
    long offs = this.output.count;
    for (int i = 0; i < this.count; i++)
      UpRowEncoder.encodeUpRow(i, pixels, this.stride, tail, true);
    
    
    if (addToList)
      this.entries.setEntry(moment, new KeyValue(offs, this.output.count));
  }
  
  public final void encode(long moment, int[] pixels) {
    encodeFrame(moment, pixels, this.writer, true);
  }

  public final void encode(long moment, Picture argb) {
    encode(moment, argb.copyPixels(null, true));
  }
  
  /**
   * Reverses the order of the entries in place.
   */
  static void reverseEntries(ParallelArrayMap collection) {
    int i, k, p;
    // end is size/2 rounded up; for size 5 end is 3, and the middle value at 2 swaps with itself.
    final int end = (p = collection.size)/2+((p & 1) != 0?1:0);
    for (i = 0; i < end; i++) {
      KeyValue s = (KeyValue) collection.valueAt(i);
      // Only values move and keys stay put, so each moment ends up with its mirror's offset pair.
      collection.setValueAt(i, collection.valueAt(k = p-1-i));
      collection.setValueAt(k, s);
    }
  }
  
  public final void reverseAll() {
    reverseEntries(this.entries);
  }
  
  protected int getPasses() {
    return 3;
  }
  
  public void finish() {
    // The offset is taken before the table is written, so the trailing long points at the table's
    // start.
    final long index = this.output.count;
    this.writer.writeTable(this.entries);
    this.writer.writeLong(index);
    
    this.writer.delegate.flush();
  }

  public final void close() {
    finish();
    
    this.writer.delegate.close();
  }

}
