/*
 * Follows the same pipeline as DeflateFrameEncoder but builds on SimpleEncoder. Each frame's rows
 * are alpha-up filtered straight into a pooled buffer, and a DeflateTask then compresses them on
 * the pool and appends them to the output. The compression level is fixed at 3. finish waits for
 * all tasks before writing the compressed index and ending the Deflaters.
 */
package lib;

import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * SimpleEncoder that compresses each frame with DEFLATE on a task pool,
 * without choosing a filter per row.
 */
public final class DeflateSimpleEncoder extends SimpleEncoder {

  private final Deque2 deflaters;
  private final TaskPool spec;
  private final Deque2 buffers;
  private final ObjectList2 results = new ObjectList();

  public DeflateSimpleEncoder(OutputStream output, int width, int height, float fps) {
    super(output, width, height, fps);
    
    spec = ClassExecutor.forClass((Class<?>) null);
    this.deflaters = new QueueStore(true, -1);
    this.buffers = new QueueStore(true, spec.threads.length);
    // getPasses() is 4 here, so each uncompressed buffer reserves width*height*4 plus height
    // bytes.
    DeflateFrameEncoder.setup(spec, deflaters, 3, width, height, getPasses(), this.buffers);
  }
  
  @Override
  protected final int getFlags() {
    return 17;
  }
 
  @Override
  public final void encodeFrame(long moment, int[] pixels, ByteSink tail, boolean addToList) {
    KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>> setup;
    final GrowableByteBuffer top = ((setup = (KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>>) this.buffers.getAt(0L)).key).clear();
    
    final GrowableByteBuffer compressed = setup.value.sink;
  
    top.clear();
    compressed.clear();
    
    // Writes into top instead of tail and records no entry; the task writes to tail and adds the
    // index entry after compression.
    super.encodeFrame(moment, pixels, top, false);
    
    final DeflateTask task = new DeflateTask(moment, 
        deflaters, 
        setup.value, 
        compressed, 
        top, 
        addToList?super.entries:null, 
        buffers, 
        setup, 
        tail, 
        super.output);
    
    this.results.add(this.spec.submit(task, false));
  }
  
  @Override
  public final void finish() {
    DeflateFrameEncoder.runCompression(this.spec, this.results);
    
    final Deflater tmp = (Deflater) deflaters.peek();
    GrowableByteBuffer buffer = (GrowableByteBuffer) ((KeyValue) buffers.peek()).key;
    
    DeflateFrameEncoder.writeDeflated(tmp, buffer, this.entries, super.output.count, super.writer);
    
    // This runs only after runCompression, once every task has returned its Deflater.
    for (Deflater d : (Iterable<Deflater>) this.deflaters.elements())
      d.end();
  }

}
