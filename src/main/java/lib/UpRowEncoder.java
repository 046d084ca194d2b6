/*
 * Writes one image row's RGB bytes as differences from the pixel directly above, preceded by
 * filter byte 2 when asked; row zero has nothing above, so it uses left-neighbour encoding.
 */
package lib;

public final class UpRowEncoder extends IntArrays
{

  public static void encodeUpRow(int y,int[] imageData,int width,ByteSink encoder,boolean writeFilterType)
  {
    if( y == 0 )
    {
      ScanlineEncoder.encodeSubRow( y,imageData,width,encoder,writeFilterType );
      return;
    }
    if( writeFilterType ) encoder.write(2);

    int end,above,index0;
    index0 = y * width;
    above = index0 - width;
    end = index0 + width;

    while( index0 < end )
    {
      int p1 = imageData[index0],
          p2 = imageData[above];

      byte r1 = (byte) (p1>>> 16),
           g1 = (byte) (p1>>> 8),
           b1 = (byte) p1,
           r2 = (byte) (p2>>> 16),
           g2 = (byte) (p2>>> 8),
           b2 = (byte) p2
          ;
      // Differences wrap as bytes, e.g. red 5 under 250 writes 11.
      encoder.write( (byte) (r1 - r2) );
      encoder.write( (byte) (g1 - g2) );
      encoder.write( (byte) (b1 - b2) );

      index0++;
      above++;
    }
  }
}
