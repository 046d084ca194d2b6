package lib;

public final class BitGrid extends IndexedGraph {

  private final TaskPool parent;
  final boolean[][] cells;


  /**
   * Creates a grid of ly rows by lx columns from raster data; the rows are filled in parallel.
   * 
   * @param raster - pixel data
   * 
   * @return bit grid
   */
  public static BitGrid create (int[] raster, int x0, int y0, int _stride, int lx, int ly, int markerY, int markerX, int bigX, int markerViewH, int mid, int cmp) {
    boolean[][] cells = new boolean[ly] [lx];
    
    // for every row in the work grid
    Concurrency.runParallel (
      0, ly, 1, null, 
        new TileLoader (lx, y0, _stride, cells, raster, x0, markerY, markerX, bigX, markerViewH, mid, cmp));
    
    return new BitGrid (cells);
  }
  
  private BitGrid (boolean[][] _cells) {
    this.cells = _cells;
    this.parent = null;
  }
  
  private BitGrid (BitGrid that) {
    
    this.parent = that.parent;
    
    this.cells = new boolean[that.cells.length] [that.cells[0].length];
    
    for (int i = this.cells.length;  --i >= 0;) {
      System.arraycopy (that.cells[i], 0, this.cells[i], 0, this.cells[i].length);
    }
  }


  @Override
  public final TaskPool getPainter () {
    return parent;
  }

  
  public final BitGrid copy () {
    return new BitGrid (this);
  }
  
  
  @Override
  public final int getValue () {
    return cells[0].length;
  }

  
  @Override
  public final int getStep () {
    return cells.length;
  }

  
  @Override
  public final boolean contains (int x, int y) {
    if (y < 0  ||  x < 0  ||  y >= cells.length  ||  x >= cells[0].length)
      return false;
    return cells[y] [x];
  }
  
  
  @Override
  public final void resize (int x, int y) {
    cells[y] [x] = false;
    invalidate ();
  }
  
  
  /**
   * Inverts every cell of the grid in place, one row per task.
   */
  public final BitGrid invertRows () {
    
    Concurrency.runParallel (
      0, this.cells.length, 1, parent, new RowInverter (this));
    
    invalidate ();
    
    return this;
  }
}
