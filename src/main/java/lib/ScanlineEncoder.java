/*
 * Encodes one image row's RGB bytes as deltas from the left neighbour, and offers array
 * comparisons that return 0 when the arrays or ranges hold equal elements and -1 otherwise, with
 * two nulls counted as equal.
 */
package lib;

public class ScanlineEncoder extends IntArrays
{


  public static void encodeSubRow( int y, int[] imageData, int width, ByteSink encoder, boolean writeFilterType )
  {
    // The filter byte is optional so a caller that already wrote its own header byte can pass
    // false.
    if( writeFilterType ) { encoder.write( 1 ); }

    int start,index0;

    // First pixel as is, the rest as deltas from their left neighbour.
    index0 = y * width;
    int p1 = imageData[index0];

    // Only bits 16 to 23, 8 to 15 and 0 to 7 are kept, so alpha is dropped here.
    byte r1 = (byte) (p1>>> 16),
         g1 = (byte) (p1>>> 8),
         b1 = (byte) p1;

    encoder.write( r1 );
    encoder.write( g1 );
    encoder.write( b1 );

    index0++;
    // The first pixel is already written, so this runs width-1 times; a width of 1 writes three
    // bytes only.
    for( start = index0+width-1;index0 < start;index0++ )
    {
      p1 = imageData[ index0 ];

      byte r2 = (byte) (p1 >>> 16),
           g2 = (byte) (p1 >>> 8),
           b2 = (byte) p1
          ;
      // Differences wrap as bytes, e.g. red 5 after 250 writes 11.
      encoder.write( (byte) (r2 - r1) );
      encoder.write( (byte) (g2 - g1) );
      encoder.write( (byte) (b2 - b1) );
      // The next delta is taken against this pixel's raw values, not against the delta just
      // written.
      r1 = r2;
      g1 = g2;
      b1 = b2;
    }
  }

    /**
     * Checks row from startRow up to endRow against otherRow from index 0, but first requires
     * endRow to equal otherEnd.
     */
    public static int mismatchChars(char[] row, int startRow, int endRow, char[] otherRow, int otherEnd)
    {
      if( row == null )
      { return ( otherRow == null ) ? 0 : -1; }

      if( endRow != otherEnd ) { return -1; }

      for( int otherCols=0;startRow<endRow;startRow++,otherCols++ )
      { if( row[startRow] != otherRow[otherCols] ) { return -1; } }

      return 0;
    }


    public static int mismatchBytes( byte[] row,int len,byte[] otherRow, int otherLen )
    {
        if( row == null ) { return ( otherRow == null ) ? 0 : -1; }
        if( len != otherLen ) { return -1; }

        for( int index,otherIndex=index=0;index<len;index++,otherIndex++ )
        { if( row[index] != otherRow[otherIndex] ) { return -1; } }

        return 0;
    }


    public static int mismatchBytesFull( byte[] row,byte[] row2 )
    {
        return mismatchBytes(row,row.length,row2,row2.length);
    }

    public static int mismatchObjects( Object[] row, Object[] otherRow )
    {
        if( row == null )
        { return ( otherRow == null ) ? 0 : -1; }

        int len = row.length;
        int otherEnd = otherRow.length;

        if( row == null )
        { return ( otherRow == null ) ? 0 : -1; }
        if( len != otherEnd ) { return -1; }

        // A null element matches only a null; other elements are compared with equals.
        for( int index,otherIndex=index=0;index<len;index++,otherIndex++ )
          { if( row[index] == null ) { if( otherRow[otherIndex] != null ) { return -1; } }
          else if(!row[index].equals( otherRow[otherIndex] ) ) { return -1; } }

        return 0;
    }
}
