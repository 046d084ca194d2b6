package lib;

public final class AlphaRowEncoder extends IntArrays
{

  public static void encodeAlphaRow(int y,int[] imageData,int width,ByteSink encoder)
  {
    encoder.write( 26 );
    // Alpha as deltas from the left neighbour, then the colour channels.
    byte prevA = 0;
    int start,index0;
    for( start = (index0=y * width)+width ;index0 < start;index0++ )
    {
      byte A = (byte) ((imageData[index0] & 0xff000000) >>> 24);
      encoder.write( (byte) (A - prevA) );
      prevA = A;
    }

    ScanlineEncoder.encodeSubRow(y,imageData,width,encoder,false);
  }


}
