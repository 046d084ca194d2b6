package lib;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Contains functions that relate to stream copying.
 * <p>Also, this is a Runnable that can copy bytes from an InputStream or 
 * a ByteSource into an OutputStream or a ByteSink.</p>
 **/
public final class StreamCopier  implements Runnable {
  
  
  /**
   * Copy method for streams.
   * @param in The source we read bytes from.
   * @param out The destination we write bytes to.
   * @param buf The buffer.
   * @param flush Whether to flush after each write
   * @throws IOException if one of the streams' operations fails.
   **/
  public final static void copy (
    final InputStream in, 
    final OutputStream out, 
    final byte[] buf, 
    final boolean flush
  ) throws IOException {
    // Reading stops on 0 as well as -1, so an empty buf copies nothing. Neither stream is closed.
    for (int r; (r = in.read(buf)) > 0;){
      out.write(buf, 0, r);
      if (flush){
        out.flush();
      }
    }
  }
  
  
  /**
   * Copy method for input-stream to byte-sink.
   * @param in The source we read bytes from.
   * @param bs The byte-sink we write bytes to.
   * @param buf The buffer.
   * @param flush Whether flush after each write. If you only flush before close, set to false.
   * @throws IOException if one of the streams' operations fails.
   **/
  public final static void copyToSink (
    final InputStream in,
    final ByteSink bs,
    final byte[] buf, 
    final boolean flush
  ) throws IOException {
    // Reading stops on 0 as well as -1. The stream and the sink stay open.
    for (int r; (r = in.read(buf)) > 0;){
      bs.write(buf, 0, r);
      if (flush){
        bs.flush();
      }
    }
  }
  
  /**
   * Copy method for byte-source to byte-sink
   * @param bsIn The byte-source for reading bytes from.
   * @param bsOut The byte-sink for writing bytes to.
   * @param buf The buffer.
   * @param flush Whether flush after each write. If you only flush before close, set to false.
   **/
  public static void pump (
    final ByteSource bsIn, 
    final ByteSink bsOut, 
    final byte[] buf,
    final boolean flush 
  ){
    // Reading stops on 0 as well as -1. Neither end is closed.
    for (int r; (r = bsIn.read(buf)) > 0;){
      bsOut.write(buf, 0, r);
      if (flush){
        bsOut.flush();
      }
    }
  }
  
  /**
   * Copies the precise count of bytes (or throws EOFException).
   * @param in The input stream
   * @param out The output stream
   * @param buf The buffer
   * @param limit The number of bytes to copy.
   **/
  public final static void copyExactly (
    final InputStream in, 
    final OutputStream out, 
    final byte[] buf,
    long limit
  ){
    try {
      int rc;
      do {
        // Each read asks for no more than what remains, so exactly limit bytes are written. A
        // limit of 0 performs one zero-length read and writes nothing. An early end throws
        // EOFException, rethrown unchecked.
        rc = in.read(buf, 0, MathUtils.min(buf.length, limit));
        if (rc < 0){
          throw new EOFException();
        }
        out.write(buf, 0, rc);
        limit -= rc;
      } while (limit != 0);
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  /**
   * Same as copyExactly, but reading from a ByteSource.
   */
  public final static void copyExactlyFrom (
    final ByteSource in, 
    final OutputStream out,
    final byte[] buf,
    long limit
  ){
    try {
      int rc;
      do {
        rc = in.read(buf, 0, MathUtils.min(buf.length, limit));
        if (rc < 0){
          throw new EOFException();
        }
        out.write(buf, 0, rc);
        limit -= rc;
      } while (limit != 0);
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  /**
   * Copies precisely so & so bytes from the stream to the sink.
   * @param in The input stream
   * @param out The output sink
   * @param buf The buffer
   * @param limit The number of bytes to copy. 
   **/
  public final static void copyExactlyToSink (
    final InputStream in, 
    final ByteSink out, 
    final byte[] buf,
    long limit
  ){
    try {
      int rc;
      do {
        // The loop condition decrements limit, unlike the two methods above.
        if ((rc = in.read(buf, 0, MathUtils.min(buf.length, limit))) < 0){
          throw new EOFException();
        }
        out.write(buf, 0, rc);
      } while ((limit -= rc) != 0);
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }

    
  /**
   * Tries reading the first 4 bytes of the stream.
   * @param in The stream that we're reading 4 bytes from.
   * @param a The buffer receiving the bytes.
   * @return The number of bytes read.
   **/
  public final static int readHeader (final InputStream in, final byte[] a){
    // Fewer than 4 bytes are returned if the stream ends early. Nothing is thrown.
    return readBlock(in, a, 4, false);
  }
  
  /**
   * Reads a chunk of bytes from a stream.
   * @param in The stream that we read from.
   * @param buffer The buffer into which we'll place the bytes we've read.
   * @param lim The number of bytes wanted.
   * @param throw_ Whether to throw when the stream ends early.
   * @return The number of bytes read.
   **/
  public final static int readBlock (
    final InputStream in, 
    final byte[] buffer, 
    int lim, 
    final boolean throw_
  ){
    try {
      int rc, n;
      // Each read fills from offset n. The loop stops on 0 or -1, so buffer must hold at least lim
      // bytes.
      for (n = 0; lim > 0 && (rc = in.read(buffer, n, lim)) > 0; n += rc, lim -= rc); 
      if (throw_ && lim > 0){
        // With throw_, a shortfall raises this IOException unchecked.
        throw new IOException("EOF");
      }
      return n;
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  
  /**
   * Reads up to len bytes into buffer from offset b and returns how many arrived. A 0 or -1 read
   * ends the loop, or throws EOFException when throw_ is set.
   */
  public final static int readBlockFrom (
    final ByteSource in, 
    final byte[] buffer,
    int b,
    int len, 
    final boolean throw_
  ){
    try {
      final int start = b;
      while (len > 0){
        final int rc = in.read(buffer, b, len);
        if (rc <= 0){
          if (throw_){
            throw new EOFException();
          }
          break;
        }
        b += rc;
        len -= rc;
      }
      return b - start;
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  
  public final static long readLong (final InputStream in){
    final byte[] bytes = new byte[8];
    // Throws unchecked if fewer than 8 bytes remain.
    readBlock(in, bytes, 8, true);
    return Bytes.toLong(bytes);
  }
  
  
  /**
   * Reads one line, up to and including '\n', out of the file into the
   * supplied byte-sink.
   * @param raf The random-access file we're reading a line from.
   * @param sink The destination sink.
   * @return false if the end of the file came before a '\n'.
   **/
  public final static boolean readLineInto (final RandomAccessFile raf, final ByteSink sink){
    try {
      int i;
      do {
        if ((i = raf.read()) < 0){
          return false;
        }
        // The '\n' is written to the sink as well, and a preceding '\r' is kept. On false, the
        // partial line has already been written.
        sink.write(i);
      } while (i != '\n');
      return true;
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }

  /**
   * Skips up to count bytes of the stream; socket streams are refused.
   * @param stream The stream to skip in.
   * @param count The number of bytes to skip.
   * @return The number of bytes skipped.
   **/
  public final static long skipFully (final InputStream stream, long count) throws IOException {
    final String streamName = stream.getClass().getSimpleName();
    // Socket streams are recognised only by their simple class name.
    if (streamName.contains("Socket")){
      throw new UnsupportedOperationException(stream.getClass().getName());
    }
    long s;
    final long init = count;
    for (; count > 0; count -= s){
      // A skip of 0 ends the loop, so the result may be smaller than count.
      if ((s = stream.skip(count)) <= 0){
        return init - count;
      }
    }
    return init - count;
  }
  
  
  /**
   * Skips up to count bytes of a {@link ByteSource}
   * @param bs The source to skip in.
   * @param count The number of bytes to skip.
   * @return The number of bytes skipped.
   **/
  public final static long skipBuffered (final ByteSource bs, long count){
    long s;
    final long init = count;
    for (; count > 0; count -= s){
      // A skip of 0 ends the loop, so the result may be smaller than count.
      if ((s = bs.skip(count)) <= 0){
        return init - count;
      }
    }
    return init - count;
  }
  
  
  
  // Instance ---------------------------------------------------------------------------------------
  private InputStream           input;
  private OutputStream          output;
  private ByteSource            byteSource;
  private ByteSink              byteSink;
  private byte[]                buffer;
  private boolean               flushEach;
  private EventHandler          listener;
  private EventHandler          errorListener;
  

  
  @Override public final void run (
  ){
    try {
      // With no destination the source is only drained. Only these branches supply a default
      // buffer; every copy below uses the buffer as set.
      if (output == null && byteSink == null){
        if (byteSource == null){
          // reads the InputStream but no destination
          final byte[] buf = buffer == null ? new byte[4096] : buffer;
          for(
            InputStream reader = input;
            reader.read(buf) > 0;
          );
        }
        else {
          // reads the ByteSource but no destination
          final byte[] buf = buffer == null ? new byte[4096] : buffer;
          for (
            ByteSource reader = byteSource;
            reader.read(buf) > 0;
          );          
        }
      }
      else {
        // A ByteSource is used in preference to input, and a ByteSink in preference to output.
        if (byteSource == null){
          if (byteSink == null){
            // Here's our familiar InputStream to OutputStream clause
            copy(input, output, buffer, flushEach);
          }
          else {
           // Here's the InputStream to ByteSink clause
           copyToSink(input, byteSink, buffer, flushEach); 
          }
        }
        else {
          if (byteSink == null){
            // the ByteSource to OutputStream clause
            final ByteSource reader = byteSource;
            final OutputStream writer = output;
            final byte[] buffer0 = buffer;
            final boolean flush0 = flushEach;
            int n;
            while ((n = reader.read(buffer0)) > 0){
              writer.write(buffer0, 0, n);
              if (flush0){
                writer.flush();
              }
            }
          }
          else {
            // And finally, the ByteSource to ByteSink clause
            pump(byteSource, byteSink, buffer, flushEach); 
          }
        }
      }
      // The listener is called only after a copy without errors. It receives the same source and
      // destination that were used for copying.
      if (listener != null){
        // 0: copying finished
        listener.onEvent(
          0, 
          (byteSource == null) ? input : byteSource, 
          (byteSink == null) ? output : byteSink
        );
      }
    } catch (final Exception ioe){
      // run never closes the streams. Any Exception either goes to Log or produces two error
      // events.
      if (errorListener == null){
        Log.log(
          (byte)4,
          ioe
        );
      }
      else {
        // 1 reports the source, 2 the destination
        errorListener.onEvent(
          1, 
          (byteSource == null) ? input : byteSource, 
          ioe
        );
        errorListener.onEvent(
          2, 
          (byteSink == null) ? output : byteSink,
          ioe
        );
      }
    }
  }
  
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
