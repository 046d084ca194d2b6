package lib;

public final class NeighbourCounter extends IntArrays
{

  // Counts adjacent equal entries in both arrays between index and end.
  public static void countEqualNeighbours(
      byte[] rgv,byte[] gv,int index, int end, int[] nRgRepeats
    )
  {
    for( --end; end>index; )
    {
      int index2;
      if( rgv[end] == rgv[index2 = end-1] )
      {
        nRgRepeats[0]++;
      }
      if( gv[end] == gv[index2] )
      {
        nRgRepeats[1]++;
      }
      end = index2;
    }
  }

}
