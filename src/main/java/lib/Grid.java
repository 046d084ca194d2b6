/*
 * Declares a two-dimensional Collection2 read by cell, whole row or whole column.
 */
package lib;

public interface Grid extends Collection2 {
   Grid copy5();

   int rowCount();

   int columnCount();

   public int rowOf(int index);

   Object get(int row, int col);

   Object cell(int row, int col);

   Object[] row(int offset);

   Object[] column(int offset);
}
