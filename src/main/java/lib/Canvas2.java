package lib;

import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface Canvas2 extends ChainedListener, CanvasBase {
  
  boolean isSet (int x, int y);

  void reset ();

  void writeBytes (byte[] x, int limit);

  int getRemaining ();

  int getFlags ();

  void flush ();
  
  boolean isClosed ();

  Object getAs (Class cl);

  Canvas2 configure (StreamHandle stream);


  int writeChar (char x);
  int writeChars (char[] x, int n);
  int indexOfName (String name);



  int getWidth();


  int getDepth();


  boolean isEmpty4 ();



  Canvas2 append2 (Object x);


  Picture createSurface (int n_channels, int w, int h, Object pixels);


  PictureLoader createMask (int w, int h, int bitDepth, boolean islands);


  PictureLoader loadFromName (String path);


  PictureLoader loadFromFile (File f);

  
  StreamHandle openStream (String path, boolean append, String enc, int timeoutMs, int bufSize);


  String readLine () throws UnsupportedFlavorException, IOException;


  void writeLine (String line);


  void setName2 (String name);


  void close ();


  void setMode (int mode);


  int getOffset ();


  String resolve (String word);


  int getStride ();


  int getCapacity ();


  int getPadding ();


  Rect getMetadata ();


  int[] decodeInts (ByteBuffer pixels, Object img, int[] pixelData, int offset, int padding, int w);


  PictureLoader decodeInto (ByteBuffer pixels, Object img, PictureLoader loader);


  long getPosition ();


  String getTitle ();
  

  Button convert (ElementVisitor converters, Object directedObj);
}
