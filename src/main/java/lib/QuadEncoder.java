package lib;

import java.io.OutputStream;

/**
 * DeflateEncoder that filters rows with the alpha row and alpha up row filters
 * instead of the sub and up filters, at four bytes per pixel.
 */
public final class QuadEncoder extends DeflateEncoder {

  public QuadEncoder(OutputStream os, int width, int h, float fps, int level) {
    super(os, width, h, fps, level);
  }
  
  @Override
  protected final int getPasses() {
    return 4;
  }

  @Override
  protected final void encodeRows(int[] pixels, int stride, int count, GrowableByteBuffer bufA, GrowableByteBuffer bufB) {
    for (int i = 0; i < count; i++) {
      AlphaRowEncoder.encodeAlphaRow(i, pixels, stride, bufA);
      AlphaUpRowEncoder.encodeAlphaUpRow(i, pixels, stride, bufB);
    }
  }
  
}
