package lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * PngFile that inflates DEFLATE-compressed frame data on a background daemon thread.
 * 
 * The background thread reads from an InflaterInputStream and writes the inflated
 * bytes into the shared Canvas2, from which readRow() reads the filter byte and the
 * row data of each row.
 * Falls back to super.readRow() when no Inflater is provided.
 */
public final class InflatingPipe extends PngFile implements Runnable {

  private final ByteSource monitor;
  private final Thread comp;
  private volatile InputStream input;
  private boolean running = true;
  
  public InflatingPipe(String fileName, ByteSource monitor) {
    super(fileName);
    this.monitor = monitor;
    this.comp = new Thread(this);
    this.comp.setDaemon(true);
    this.comp.setName(getClass().getSimpleName());
    this.comp.start();
  }
  
  @Override
  public final int[] readRow(ByteSourceInputStream input, int index, Inflater inflater, int[] buffer, byte[] argb) {
    if (inflater != null) {
      final int width = super.width;
      
      KeyValue s = (KeyValue) super.frameOffsets.valueAt(index);
      ((RandomAccessStream)input.source).seekTo(((Long)s.key).longValue());
      // Clears state left by the previous frame before inflating from the new offset.
      inflater.reset();
      
      synchronized (this.monitor) {
        // The stream and canvas are swapped under the monitor, and notify wakes the thread waiting
        // in run().
        this.input = new InflaterInputStream(input, inflater, 0x100000);
        ((Canvas2)this.monitor).reset();
        this.monitor.notify();
      }
      
      int y, h = super.height;
      int filter = 0;
      for (y = 0; y < h; y++) {
        filter = this.monitor.read();
        ImageTiler.decodeFilteredRow(filter, argb, y, this.monitor, buffer, width);
      }
      
      super.colorType = filter;
      return buffer;
    }
    return super.readRow(input, index, inflater, buffer, argb);
  }
  
  @Override
  public final void close() {
    // Interrupting wakes the sleep or wait, and the InterruptedException then ends the thread
    // quietly.
    this.running = false;
    this.comp.interrupt();
  }
  
  @Override
  public final void run() {
    try {
      
      // Polls every 2 ms until the first readRow() supplies a stream.
      while (this.running && this.input == null)
        Thread.sleep(2L);
    
      while (this.running) {
        InputStream s;
        synchronized (this.monitor) {
          s = this.input;
        }
        byte[] data = new byte[0x2000];
        
        // Read outside the lock, so the monitor is not held while inflating.
        int ret = s.read(data);
        
        synchronized (this.monitor) {
          if (this.running) {
            // A read of zero or fewer bytes means this frame is exhausted, so the thread waits for
            // the next notify.
            if (ret > 0) {
              ((Canvas2)this.monitor).writeBytes(data, ret);
            }
            else this.monitor.wait();
          }
          else break;
        }
      }
    } catch (IOException e) {
      // An I/O error is logged and ends the thread.
      Log.log((byte) 4, e);
    } catch (InterruptedException t) {}
  }

}
