/*
 * Writes each row of a frame to the sink with the alpha up filter, and when asked records the
 * output counts before and after as the frame's index entry.
 */
package lib;

import java.io.OutputStream;

/**
 * Encoder that filters every row with the alpha up row filter.
 */
public class SimpleEncoder extends Encoder {

  public SimpleEncoder(OutputStream output, int width, int height, float fps) {
    super(output, width, height, fps);
  }

  @Override
  protected final int getPasses() {
    return 0x4;
  }
  
  @Override
  public void encodeFrame(long moment, int[] pixels, ByteSink tail, boolean addToList) {
    long offs = super.output.count;
    for (int i = 0; i < super.count; i++)
      AlphaUpRowEncoder.encodeAlphaUpRow(i, pixels, super.stride, tail);
    
    if (addToList)
      super.entries.setEntry(moment, new KeyValue(offs, super.output.count));
  }

}
