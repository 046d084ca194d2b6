/*
 * Treats each event's type as a row index into the held BitGrid and ignores the other two
 * arguments.
 */
package lib;

final class RowInverter implements ChainedListener {
  
  private BitGrid grid;
  
  RowInverter (BitGrid _grid) {
    this.grid = _grid;
  }
  
  
  // inverts every cell of row n0
  @Override
  public final void onEvent (int n0, Object earlyStart, Object terminationIgnored) {
    
    // Row width is read from row 0.
    for (int x = grid.cells[0].length;  --x >= 0;) {
      grid.cells[n0] [x] = !grid.cells[n0] [x];
    }
  }
}
