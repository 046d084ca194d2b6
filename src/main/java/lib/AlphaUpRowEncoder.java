/*
 * Writes filter byte 42, then each pixel's alpha minus the alpha directly above, then the colour
 * channels as up-row deltas; row zero falls back to the alpha row encoder.
 */
package lib;

public final class AlphaUpRowEncoder extends IntArrays
{

  public static void encodeAlphaUpRow(int y,int[] imageData,int width,ByteSink encoder )
  {
    if( y == 0 ){ AlphaRowEncoder.encodeAlphaRow( y,imageData,width,encoder); return;}
    encoder.write( 42 );
    // Alpha as deltas from the row above, then the colour channels.
    int start,above,index0;
    for( start = (index0=y * width)+width, above = index0-width;index0 < start;index0++,above++ )
      encoder.write( (byte) ((byte) ((imageData[index0] & 0xff000000) >>> 24) - (byte) ((imageData[above] & 0xff000000) >>> 24)) );
    UpRowEncoder.encodeUpRow( y,imageData,width,encoder,false );
  }


}
