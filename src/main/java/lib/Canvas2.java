/*
 * Gathers many optional operations behind one interface, each with a default body, so an
 * implementer overrides only what it supports. Operations such as reset, flush, close, writeLine
 * and onEvent default to throwing UnsupportedOperationException. Most of the rest return 0, false
 * or null, so a caller of an unimplemented query gets an empty answer instead of an error. No
 * state is held and no call order is required.
 */
package lib;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface Canvas2 extends ChainedListener, CanvasBase, CodecHost {

  /**
   * Throws before touching out, so the list is left exactly as passed.
   */
  @Override
  default void fillCodecs (boolean forEncoder, int mediaType, IntList out) { throw new UnsupportedOperationException(); }

  @Override
  default void onEvent (int eventType, Object source, Object data) { throw new UnsupportedOperationException(); }
  
  /**
   * Reports every coordinate as unset, with no bounds check.
   */
  default boolean isSet (int x, int y) { return false; }

  default void reset () { throw new UnsupportedOperationException(); }

  default void writeBytes (byte[] x, int limit) { throw new UnsupportedOperationException(); }

  default int getRemaining () { return 0; }

  default int getFlags () { return 0; }

  default void flush () { throw new UnsupportedOperationException(); }
  
  default boolean isClosed () { return false; }

  /**
   * Returns null for every class, so a caller cannot tell a supported type from an unsupported
   * one.
   */
  default Object getAs (Class cl) { return null; }

  default Canvas2 configure (FontLoader stream) { return null; }


  default int writeChar (char x) { return 0; }
  default int writeChars (char[] x, int n) { return 0; }
  default int indexOfName (String name) { return 0; }



  default int getWidth() { return 0; }


  default int getDepth() { return 0; }


  default boolean isEmpty4 () { return false; }



  default Canvas2 append2 (Object x) { return null; }


  default Picture createSurface (int n_channels, int w, int h, Object pixels) { return null; }


  default PictureLoader createMask (int w, int h, int bitDepth, boolean islands) { return null; }


  default PictureLoader loadFromName (String path) { return null; }


  default PictureLoader loadFromFile (File f) { return null; }

  
  default FontLoader openStream (String path, boolean append, String enc, int timeoutMs, int bufSize) { return null; }


  /**
   * This body never throws the declared checked exceptions; it throws the unchecked
   * UnsupportedOperationException, which a catch for IOException will not catch.
   */
  default String readLine () throws UnsupportedFlavorException, IOException { throw new UnsupportedOperationException(); }


  default void writeLine (String line) { throw new UnsupportedOperationException(); }


  default void setName2 (String name) { throw new UnsupportedOperationException(); }


  default void close () { throw new UnsupportedOperationException(); }


  default void setMode (int mode) { throw new UnsupportedOperationException(); }


  default int getOffset () { return 0; }


  default String resolve (String word) { return null; }


  default int getStride () { return 0; }


  default int getCapacity () { return 0; }


  default int getPadding () { return 0; }


  default Rect getRegion () { return null; }


  /**
   * Returns null and leaves pixelData unchanged, so a caller that uses the result without a null
   * check fails.
   */
  default int[] decodeInts (ByteBuffer pixels, Object img, int[] pixelData, int offset, int padding, int w) { return null; }


  default PictureLoader decodeInto (ByteBuffer pixels, Object img, PictureLoader loader) { return null; }


  default long getPosition () { return 0; }


  default String getTitle () { return null; }
  

  default Button setListener (EventListener listener, Object command) { return null; }
}
