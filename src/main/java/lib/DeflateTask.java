/*
 * Compresses one frame's filtered bytes with a Deflater borrowed from the pool and appends the
 * result to the shared sink. When an index map is given, it records the output counts before and
 * after that write under the frame's key. The Deflater and buffer pair then go back to their
 * queues for reuse.
 */
package lib;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import lombok.SneakyThrows;

/**
 * Compresses the filtered rows of one frame and appends the result to the shared sink.
 */
final class DeflateTask implements Task {

  private final long frameIndex;
  private final Deque2 deflaterPool;
  private final OutputStream out;
  private final GrowableByteBuffer headerBuf;
  private final GrowableByteBuffer dataBuf;
  private final ParallelArrayMap listener;
  private final Deque2 doneQueue;
  private final KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>> frame;
  private final ByteSink lock;
  private final CountingOutputStream output;

  public DeflateTask(long frameIndex, Deque2 deflaterPool, OutputStream out, GrowableByteBuffer headerBuf, GrowableByteBuffer dataBuf, ParallelArrayMap listener, Deque2 doneQueue, KeyValue<GrowableByteBuffer, ByteSinkOutputStream<GrowableByteBuffer>> frame, ByteSink lock, CountingOutputStream output) {
    super();
    this.frameIndex = frameIndex;
    this.deflaterPool = deflaterPool;
    this.out = out;
    this.headerBuf = headerBuf;
    this.dataBuf = dataBuf;
    this.listener = listener;
    this.doneQueue = doneQueue;
    this.frame = frame;
    this.lock = lock;
    this.output = output;
  }

  @Override
  @SneakyThrows
  public final void execute() {
    Deflater tmp = (Deflater) this.deflaterPool.take();
    // Clears state left from the previous frame, so each frame becomes a separate stream.
    tmp.reset();

    DeflaterOutputStream os = new DeflaterOutputStream(this.out, tmp);

    os.write(this.dataBuf.data, 0, this.dataBuf.count);

    os.finish();
    os.flush();

    // Writing the bytes and reading the counts under one lock keeps frames from different threads
    // apart and makes each entry span exactly its own bytes.
    synchronized (lock) {
      final long sync = output.count;

      // Callers pass the buffer behind out as headerBuf, so this copies the compressed frame.
      lock.write(headerBuf.data, 0, headerBuf.count);

      if (listener != null)
        listener.setEntry(frameIndex, new KeyValue(sync, output.count));
    }

    this.doneQueue.put(this.frame);

    this.deflaterPool.put(tmp);
  }
  
}
