/*
 * Picks the middle of three array elements, serving as QuickSorter's pivot chooser. median reads
 * elements j, n and k from an array of any primitive or Object component type and boxes
 * primitives. median3 then orders them with the given PairComparer, or by the elements' own
 * compareTo when the comparer is null.
 */
package lib;

class MedianSelector extends ScanlineEncoder {
   /**
    * Three comparisons, a>b, a>c and b>c, decide the middle value without further calls. For
    * example, with a=5, b=1 and c=3, a>b and a>c hold but b>c does not, so c (3) is returned.
    */
   private static Object median3(final Object a, final Object b, final Object c, final PairComparer x) {
      final boolean
            sel0,
            sel1,
            sel2;

      // Without a comparer, a and b are cast to Comparable, so a non-Comparable element throws
      // ClassCastException.
      if (x == null) {
         final Comparable
               p,
               q;

         p = (Comparable) a;
         q = (Comparable) b;

         sel0 = (p.compareTo(b) > 0);
         sel1 = (p.compareTo(c) > 0);
         sel2 = (q.compareTo(c) > 0);
      } else {
         sel0 = (x.compare(a, b) > 0);
         sel1 = (x.compare(a, c) > 0);
         sel2 = (x.compare(b, c) > 0);
      }

      if (sel0) {
         if (sel1) {
            if (sel2) {
               return b;
            }
            return c;
         }
         return a;
      }
      if (sel2) {
         if (sel1) {
            return a;
         }
         return c;
      }
      return b;
   }

   public static Object median(final Object a, final int j, final int n, final int k, final PairComparer c) {
      final Class<?> type;
      // For a primitive array, the returned median is a boxed value, not a reference into the
      // array.
      if ((type = a.getClass().getComponentType()) == byte.class) {
         final byte[] aux;
         return median3(Byte.valueOf((aux = (byte[]) a)[j]), Byte.valueOf(aux[n]), Byte.valueOf(aux[k]), c);
      }
      if (type == char.class) {
         final char[] aux;
         return median3(Character.valueOf((aux = (char[]) a)[j]), Character.valueOf(aux[n]), Character.valueOf(aux[k]), c);
      }
      if (type == short.class) {
         final short[] aux;
         return median3(Short.valueOf((aux = (short[]) a)[j]), Short.valueOf(aux[n]), Short.valueOf(aux[k]), c);
      }
      if (type == int.class) {
         final int[] aux;
         return median3(Integer.valueOf((aux = (int[]) a)[j]), Integer.valueOf(aux[n]), Integer.valueOf(aux[k]), c);
      }
      if (type == long.class) {
         final long[] aux;
         return median3(Long.valueOf((aux = (long[]) a)[j]), Long.valueOf(aux[n]), Long.valueOf(aux[k]), c);
      }
      if (type == float.class) {
         final float[] aux;
         return median3(Float.valueOf((aux = (float[]) a)[j]), Float.valueOf(aux[n]), Float.valueOf(aux[k]), c);
      }
      if (type == double.class) {
         final double[] aux;
         return median3(Double.valueOf((aux = (double[]) a)[j]), Double.valueOf(aux[n]), Double.valueOf(aux[k]), c);
      }
      final Object[] aux2;
      return median3((aux2 = (Object[]) a)[j], aux2[n], aux2[k], c);
   }
}
