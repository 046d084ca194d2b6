/*
 * Filters each frame with both the sub and the up row filter, then builds one buffer by copying,
 * row by row, whichever variant NeighbourCounter scores higher. A DeflateTask on the shared pool
 * compresses that buffer with a pooled Deflater and appends it to the output. finish waits for
 * every pending task, writes the compressed frame index and ends the Deflaters.
 */
package lib;

import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * DualEncoder that picks the better filter row by row and compresses each frame
 * with DEFLATE on a task pool; every task takes a Deflater and a pair of buffers
 * from the queues and returns them when done.
 */
public class DeflateEncoder extends DualEncoder {
  
  private final Deque2 deflaterPool;
  private final Deque2 streams;
  private final TaskPool spec;
  private final ObjectList2 pending = new ObjectList();

  public DeflateEncoder(OutputStream output, int width, int height, float fps, int dgz) {
    super(output, width, height, fps);
    
    this.deflaterPool = new QueueStore(true, -1);

    spec = ClassExecutor.forClass((Class<?>) null);
    
    final int channelsHint = getPasses();
    
    this.streams = new QueueStore(true, spec.threads.length);
    // setup has to run after spec exists, because it sizes both pools from spec.threads.length.
    DeflateFrameEncoder.setup(spec, this.deflaterPool, dgz, width, height, channelsHint, this.streams);
  }

  @Override
  protected final int getFlags() {
    return 17;
  }
  
  /**
   * Both buffers receive the rows in the same order, and encodeFrame relies on this when it
   * compares each row at the same offset in bufA and bufB.
   */
  protected void encodeRows(int[] pixels, int stride, int count, GrowableByteBuffer bufA, GrowableByteBuffer bufB) {
    for (int i = 0; i < count; i++) {
      ScanlineEncoder.encodeSubRow(i, pixels, stride, bufA, true);
      UpRowEncoder.encodeUpRow(i, pixels, stride, bufB, true);
    }
  }
  
  @Override
  public final void encodeFrame(long moment, int[] pixels, ByteSink tail, boolean addToList) {
    KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>> setup;
    
    final GrowableByteBuffer top = (setup = (KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>>) this.streams.getAt(0L)).key;
    
    final GrowableByteBuffer compressed = setup.value.sink;
  
    top.clear();
    compressed.clear();
    
    this.bufA.clear();
    this.bufB.clear();
    encodeRows(pixels, this.stride, this.count, this.bufA, this.bufB);

    int i;
    int rowOffset, offs = 0;
    final GrowableByteBuffer 
    bufA = this.bufA,
    bufB = this.bufB;
    // Bytes per filtered row; for example, stride 10 and getPasses() 3 give 31, so row 2 occupies
    // offsets 62 to 92 in all three buffers.
    final int len_ = this.stride*getPasses()+1;
    
    // The count is set up front because the rows are filled with System.arraycopy, which writes
    // into data without advancing the count.
    top.setCount(this.count*len_);
    
    int[] equalNeighbours = new int[2];
    
    // choose the better filtered variant for every row
    for (i = this.count; --i >= 0;) {
      rowOffset = offs + len_;
      equalNeighbours[1] = equalNeighbours[0] = 0;
      NeighbourCounter.countEqualNeighbours(bufA.data, bufB.data, offs, rowOffset, equalNeighbours);
        
      // The sub-filtered row is picked only with strictly more equal neighbours; a tie keeps the
      // up-filtered row.
      if (equalNeighbours[0] > equalNeighbours[1]) {
        System.arraycopy(bufA.data, offs, top.data, offs, len_); 
      }
      else {
        System.arraycopy(bufB.data, offs, top.data, offs, len_);
      }
      
      offs = rowOffset;
    }
    
    ParallelArrayMap entries = addToList?super.entries:null;
    Deque2 streams = this.streams;
    KeyValue r = setup;
    ByteSink sink = tail;
    CountingOutputStream output = super.output;
    
    final DeflateTask task = new DeflateTask(moment, 
        deflaterPool, 
        (OutputStream)r.value, 
        compressed, 
        top, 
        entries, 
        streams, 
        r, 
        sink, 
        output);
    
    this.pending.add(this.spec.submit(task, false));
  }
  
  @Override
  public final void finish() {
    // Waits for every submitted task first, so the index is complete and each task has put its
    // Deflater and buffer pair back before one of each is borrowed here.
    DeflateFrameEncoder.runCompression(this.spec, this.pending);
    
    final Deflater tmp = (Deflater) deflaterPool.peek();
    GrowableByteBuffer buffer = (GrowableByteBuffer) ((KeyValue) this.streams.peek()).key;
    
    DeflateFrameEncoder.writeDeflated(tmp, buffer, this.entries, super.output.count, super.writer);
    
    // Ending a Deflater frees its native memory, and it cannot be used afterwards.
    for (Deflater d : (Iterable<Deflater>) this.deflaterPool.elements())
      d.end();
  }

}
