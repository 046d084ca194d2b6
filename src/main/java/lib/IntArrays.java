/*
 * Converts a boxed Integer array to an int array, copying backwards; null input returns null.
 */
package lib;

public class IntArrays extends ArrayUtilsExt
{

  public static int[] toIntArray( final Integer[] integers )
  {
    if( integers == null ) { return null; }
    Integer[] so = integers; int[] dest = new int[ so.length ];
    for(int i = dest.length; --i >= 0;)
    { dest[i] = so[i]; }
    return dest;
  }


}
