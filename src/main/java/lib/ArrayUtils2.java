/*
 * Static array helpers: linear searches over byte, int, char, char-row and Object arrays,
 * reflective concatenation of two arrays of any component type, and comma-joining of an array's
 * elements into a CharBuffer. Joining loops directly over byte arrays, hands every other array
 * type to visitElements with a JoinVisitor, and then trims the final character.
 */
package lib;

import java.lang.reflect.Array;

public class ArrayUtils2 extends QuickSorter {
   /**
    * Scans only the first len bytes for the '=' character code. A len of zero or less returns -1
    * without touching the array.
    */
   public static int indexOfEquals(final byte[] a, int len) {
      if (len <= 0) {
         return -1;
      }
      int i;
      // The init expression only resets i to 0; len keeps its value as the exclusive bound.
      for (len = (i = 0) + len; i < len; ++i) {
         if (a[i] == '=') {
            return i;
         }
      }
      return -1;
   }

   public static int indexOf(final int[] a, final int key) {
      for (int i = 0, e = (a.length); i < e; ++i) {
         if (key == a[i]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Searches the half-open range [n, v) and returns -1 when n >= v.
    */
   public static int indexOf(final char[] a, int n, final int v, final char key) {
      for (; n < v; ++n) {
         if (key == a[n]) {
            return n;
         }
      }
      return -1;
   }

   public static int indexOf(final char[] a, final char key) {
      return ArrayUtils2.indexOf(a, 0, a.length, key);
   }

   /**
    * Here offset is the count of leading rows checked. A row counts as found when mismatchChars
    * gives 0 for it against the whole key, and a null key yields -1.
    */
   public static int indexOfArray(final char[][] a, int offset, final char[] key) {
      if (key == null) {
         return -1;
      }
      for (int i = 0; i < offset; ++i) {
         if (ArrayUtils2.mismatchChars(a[i], 0, a[i].length, key, key.length) == 0) {
            return i;
         }
      }
      return -1;
   }

   public static int indexOf(final Object[] a, final int offset, final Object key) {
      // A null key matches only a null slot by reference, so equals is never called on null.
      if (key == null) {
         for (int i = 0, e = offset; i < e; ++i) {
            if (a[i] == null) {
               return i;
            }
         }
      } else {
         for (int i = 0, e = offset; i < e; ++i) {
            if (key.equals(a[i])) {
               return i;
            }
         }
      }
      return -1;
   }

   public static int indexOf(final Object[] a, final Object key) {
      return ArrayUtils2.indexOf(a, a.length, key);
   }

   /**
    * Copies primaryArray from offsetA to its end, then the first lengthB elements of
    * secondaryArray, or all of it when lengthB is negative. For example, [a,b,c] at offset 1 plus
    * [x,y] with -1 gives lengthA 2, lengthB 2 and [b,c,x,y].
    */
   public static Object appendArray(final Object primaryArray, final int offsetA, final Object secondaryArray, int lengthB) {
      final int lengthA;

      lengthA = (primaryArray == null ? 0 : Array.getLength(primaryArray) - offsetA);

      if (lengthB < 0) {
         lengthB = Array.getLength(secondaryArray);
      }

      final int totalLength;

      // Nothing to copy gives null, not an empty array.
      if ((totalLength = lengthA + lengthB) == 0) {
         return null;
      }

      final Object newArray;
      // The component type comes from whichever array contributes elements, so a null or fully
      // skipped primary does not decide it.
      if (lengthA == 0) {
         newArray = Array.newInstance(secondaryArray.getClass().getComponentType(), totalLength);
      } else {
         newArray = Array.newInstance(primaryArray.getClass().getComponentType(), totalLength);
      }

      if (lengthA > 0) {
         System.arraycopy(primaryArray, offsetA, newArray, 0, lengthA);
      }

      if (lengthB > 0) {
         System.arraycopy(secondaryArray, 0, newArray, lengthA, lengthB);
      }

      return newArray;
   }

   public static CharBuffer toText(final Object a) {
      return ArrayUtils2.joinTo(a, (Array.getLength(a)), null);
   }

   public static CharBuffer joinTo(final Object a, final int length, final CharBuffer buffer) {
      return ArrayUtils2.join(a, length, ",", buffer);
   }

   /**
    * Deleting one trailing character is enough because joinTo passes the one-character ",". For
    * bytes {1,2,3}, the buffer holds 1,2,3, before the trim.
    */
   private static CharBuffer join(final Object a, final int length, final String delimiter, final CharBuffer joinTo) {
      final CharBuffer builder;

      builder = (joinTo == null ? new CharBuffer() : joinTo);

      // A non-positive length returns the buffer untouched and skips the trim below, so no
      // existing character is deleted.
      if (length <= 0) {
         return builder;
      }

      if (a.getClass().getComponentType() == byte.class) {
         final byte[] array = (byte[]) a;

         for (int i = 0, e = length; i < e; ++i) {
            builder.append(array[i])
                  .append(delimiter);
         }
      } else {
         ArrayUtils2.visitElements(a, 0, (0 + length), new JoinVisitor(builder, delimiter));
      }
      // Drop the trailing delimiter
      builder.deleteAt(builder.length - 1);
      return builder;
   }
}
