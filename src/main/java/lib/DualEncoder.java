/*
 * Filters a whole frame into two buffers, one with the sub and one with the up row filter. It then
 * counts equal neighbours over the full buffers and writes the higher-scoring buffer to the sink,
 * recording its byte range when asked.
 */
package lib;

import java.io.OutputStream;

/**
 * Encoder that filters every frame with both the sub and the up row filter and
 * writes whichever result NeighbourCounter scores higher.
 */
public class DualEncoder extends Encoder {

  protected final GrowableByteBuffer bufA;
  protected final GrowableByteBuffer bufB;
  
  public DualEncoder(OutputStream output, int width, int height, float fps) {
    super(output, width, height, fps);
    
    bufA = new GrowableByteBuffer(width * 3);
    bufB = new GrowableByteBuffer(bufA.remaining);
    
    bufA.ensureCapacity(bufA.remaining*height);
    bufB.ensureCapacity(bufA.remaining);
  }

  @Override
  public void encodeFrame(long moment, int[] pixels, ByteSink tail, boolean addToList) {
    bufA.clear();
    bufB.clear();
    
    for (int i = 0; i < this.count; i++) {
      ScanlineEncoder.encodeSubRow(i, pixels, this.stride, bufA, true);
      UpRowEncoder.encodeUpRow(i, pixels, this.stride, bufB, true);
    }
    

    final GrowableByteBuffer
    a = this.bufA,
    b = this.bufB;
    
    ParallelArrayMap entries = addToList?super.entries:null;
    CountingOutputStream output = super.output;
    ByteSink tail1 = tail;
    
    // This is the output count before the write, which becomes the start of the frame's index
    // entry.
    long offs = output.count;
    
    int[] equalNeighbours = new int[2];
    NeighbourCounter.countEqualNeighbours(a.data, b.data, 0, a.count, equalNeighbours);
  
    // The whole frame gets one choice here, and a tie writes the up-filtered buffer.
    if (equalNeighbours[0] > equalNeighbours[1]) {
      tail1.write(a.data, 0, a.count);
    }
    else {
      tail1.write(b.data, 0, b.count);
    }
    
    
    if (entries != null) entries.setEntry(moment, new KeyValue(offs, output.count));
  }
  
}
