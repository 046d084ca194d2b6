/*
 * Runs the base Encoder's row filtering into a pooled buffer and hands that buffer to a
 * DeflateTask, so each frame is compressed on the task pool as its own raw DEFLATE stream. The
 * static helpers are shared with the other deflate encoders: setup fills the Deflater and
 * buffer-pair queues, runCompression waits for the submitted tasks, and writeDeflated appends the
 * compressed frame index. finish belongs after the last encodeFrame, since it awaits the results,
 * writes the index and ends every Deflater.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import lombok.SneakyThrows;

/**
 * Encoder that filters rows like Encoder and compresses each frame independently
 * with DEFLATE at the given level on a task pool.
 */
public final class DeflateFrameEncoder extends Encoder {
  
  private final Deque2 deflaterPool;
  private final Deque2 buffers;
  private final TaskPool spec;
  private final ObjectList2 results = new ObjectList();

  /**
   * Creates one Deflater and one pair of buffers (uncompressed, compressed) per pool thread.
   */
  static void setup(TaskPool spec, Deque2 deflaterPool, int level, int width, int height, int channelsHint, Deque2 streams) {
    for (int i = spec.threads.length; --i >= 0;) {
      // With nowrap set to true, the Deflater produces raw DEFLATE data without the zlib header
      // and checksum.
      deflaterPool.put(new Deflater(level, true));

      final GrowableByteBuffer uncompressed;
      (uncompressed = new GrowableByteBuffer(width)).ensureCapacity(width*height*channelsHint+height);
      final GrowableByteBuffer compressed;
      (compressed = new GrowableByteBuffer(width)).ensureCapacity(uncompressed.remaining*3/2);

      streams.put(new KeyValue(uncompressed, new ByteSinkOutputStream<GrowableByteBuffer>(compressed, true)));
    }
  }
  
  public DeflateFrameEncoder(OutputStream output, int width, int height, float fps, int dgz) {
    super(output, width, height, fps);
    
    this.deflaterPool = new QueueStore(true, -1);

    spec = ClassExecutor.forClass((Class<?>) null);
    
    final int channelsHint = getPasses();
    
    this.buffers = new QueueStore(true, spec.threads.length);
    setup(spec, deflaterPool, dgz, width, height, channelsHint, this.buffers);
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
    
    // Passing false keeps the base class from adding an index entry, because the entry must record
    // where the compressed bytes land, and only the task knows that.
    super.encodeFrame(moment, pixels, top, false);
    
    final DeflateTask task = new DeflateTask(moment, 
        deflaterPool, 
        (OutputStream)setup.value, 
        compressed, 
        top, 
        addToList?super.entries:null, 
        buffers, 
        setup, 
        tail, 
        super.output);
    
    this.results.add(this.spec.submit(task, false));
  }
  
  /**
   * Writes the deflated entry index followed by the given byte count.
   */
  @SneakyThrows
  public static void writeDeflated(Deflater tmp, GrowableByteBuffer buffer, ParallelArrayMap entries, long bytesWritten, ValueWriter out) {
    buffer.clear();
    // Tasks used this Deflater last, so its state is reset before the index is compressed with it.
    tmp.reset();
    
    DeflaterOutputStream os = new DeflaterOutputStream(new ByteSinkOutputStream<GrowableByteBuffer>(buffer, true), tmp);
    new ValueWriter(os).writeTable(entries);
    os.finish();
    os.flush();
    os.close();
    
    out.write(buffer.data, 0, buffer.count);
    
    out.writeLong(bytesWritten);
    
    out.delegate.flush();
  }
  
  @SneakyThrows
  static void runCompression(TaskPool spec, ObjectList2 results) {
    try {
      spec.awaitAll(results);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      assert false;
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public final void finish() {
    runCompression(spec, this.results);

    final Deflater tmp = (Deflater) deflaterPool.peek();
    GrowableByteBuffer buffer = (GrowableByteBuffer) ((KeyValue) buffers.peek()).key;
    
    writeDeflated(tmp, buffer, this.entries, super.output.count, super.writer);
    
    for (Deflater d : (Iterable<Deflater>) this.deflaterPool.elements())
      d.end();
  }

}
