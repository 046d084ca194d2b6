/*
 * Works on packed RGB int pixel buffers indexed as row * stride + column. eraseBorders and
 * paintBorders select one exact colour in a rectangle with BitGrid.create, group the set cells
 * with RegionGraph, and write a band of pixels out from each cell towards neighbouring set cells:
 * eraseBorders recolours the band, and paintBorders ramps only its alpha. findPath locates a
 * reddish and a greenish marker pixel with scanForPoint and runs an eight-way search between them
 * over a grid of a given colour. prepare, dilate and erode recolour rectangles; erode is built on
 * dilate, and setPixel rewrites alpha for paintBorders.
 */
package lib;

public final class RegionBorders extends ColorRange {
    public static void eraseBorders(final int[] pixels, final int size, final int x, final int y,
                                    final int width, final int height, final int blockColor,
                                    final int erasedBorderColor, final int cr, final int cl, final int cd, final int cu) {
        // Only the red, green and blue bytes are unpacked. Each is passed to BitGrid.create twice,
        // so the range for every channel holds a single value, and alpha plays no part.
        final int br = blockColor >>> 16 & 0xff;
        final int bg = blockColor >>> 8 & 0xff;
        final int bb = blockColor & 0xff;
        final BitGrid borderGrid = BitGrid.create(pixels,
                size, x, y, width, height, br, bg, bb, br, bg, bb).invertRows();
        // The copy is taken before RegionGraph builds from borderGrid. The neighbour tests below
        // read only the copy, so they see the grid as invertRows left it.
        final BitGrid copy = borderGrid.copy();
        final RegionGraph regionGraph = new RegionGraph(borderGrid).build();
        // This snapshot array is what the loops index, while removals go through
        // regionGraph.nodes, so the indices stay valid as regions are dropped.
        final GridBounds[] nodes = (GridBounds[]) regionGraph.nodes.toArray(new GridBounds[regionGraph.size()]);
        // Drop every region whose bounds lie inside another region's bounds
        for (int i = nodes.length; --i >= 0; ) {
            for (int j = nodes.length; --j >= 0; ) {
                if (i != j) {
                    final GridBounds gridBounds = nodes[i];
                    final GridBounds bounds = nodes[j];
                    // Region i is dropped when its bounds entries 0 and 1 are not below region j's
                    // and its entries 2 and 3 are not above them. Two regions with identical
                    // bounds each satisfy this for the other, so both are removed.
                    if (gridBounds.computeBounds()[0] >= bounds.computeBounds()[0] &&
                            gridBounds.computeBounds()[2] <= bounds.computeBounds()[2] &&
                            gridBounds.computeBounds()[1] >= bounds.computeBounds()[1] &&
                            gridBounds.computeBounds()[3] <= bounds.computeBounds()[3]) {
                        regionGraph.nodes.remove(nodes[i]);
                    }
                }
            }
        }
        // These are the exclusive right and bottom limits: right and down bands stop before them,
        // while left and up bands are clipped only at 0.
        final int x2 = x + width;
        final int y2 = y + height;
        for (final GridBounds boundsGroup : (Iterable<GridBounds>) regionGraph.elements()) {
            for (final Point2 border : (Iterable<Point2>) boundsGroup.getCells().elements()) {
                    // A set cell to the right starts a band of cr pixels at the cell itself. For
                    // example, border.x = 10, cr = 3 and x2 = 100 write columns 10, 11 and 12.
                    if (copy.isSet(border.x + 1, border.y)) {
                        int xx = border.x;
                        for (int c = MathUtils.min(x2, xx + cr), row = border.y * size; xx < c; xx++)
                            pixels[row + xx] = erasedBorderColor;
                    }
                    if (copy.isSet(border.x - 1, border.y)) {
                        int xx;
                        // The leftward band covers cl pixels ending at the cell: border.x = 10 and
                        // cl = 3 write columns 8, 9 and 10, and the start is clamped to column 0.
                        for (int row = border.y * size, c = MathUtils.max(0, (xx = border.x) - cl + 1); c <= xx; c++)
                            pixels[row + c] = erasedBorderColor;
                    }
                    if (copy.isSet(border.x, border.y + 1)) {
                        int yy = border.y;
                        // The downward band writes rows border.y through border.y + cd - 1, cut
                        // off before y2.
                        for (int c = MathUtils.min(y2, yy + cd); yy < c; yy++)
                            pixels[yy * size + border.x] = erasedBorderColor;
                    }
                    if (copy.isSet(border.x, border.y - 1)) {
                        int yy;
                        // The upward band writes rows border.y - cu + 1 through border.y, clamped
                        // to row 0.
                        for (int c = MathUtils.max(0, (yy = border.y) - cu + 1); c <= yy; c++)
                            pixels[c * size + border.x] = erasedBorderColor;
                    }
            }
        }
    }

    /**
     * Uses the same region and neighbour detection as eraseBorders, but keeps nested regions. It
     * changes only the alpha of band pixels, starting at it on the cell and stepping outward.
     */
    public static void paintBorders(final int[] pixels, final int size, final int x, final int y,
                                    final int width, final int height, final int blockColor,
                                    final int cr, final int cl, final int cd, final int cu, final int it, final int jt) {
        final int br = blockColor >>> 16 & 0xff;
        final int bg = blockColor >>> 8 & 0xff;
        final int bb = blockColor & 0xff;
        final BitGrid borderGrid = BitGrid.create(pixels,
                size, x, y, width, height, br, bg, bb, br, bg, bb).invertRows();
        final BitGrid copy = borderGrid.copy();
        final RegionGraph regionGraph = new RegionGraph(borderGrid).build();
        final int x2 = x + width;
        final int y2 = y + height;
        final int rangeSize = jt - it;
        // The integer step lets the last of cr pixels land near jt. With it = 0, jt = 255 and cr =
        // 4, the step is 85 and the alphas are 0, 85, 170, 255; cr = 7 gives step 42 and a last
        // alpha of 252. A one-pixel band gets step 0, so it is only it.
        final int rStep = cr <= 1 ? 0 : rangeSize / (cr - 1);
        final int lStep = cl <= 1 ? 0 : rangeSize / (cl - 1);
        final int dStep = cd <= 1 ? 0 : rangeSize / (cd - 1);
        final int uStep = cu <= 1 ? 0 : rangeSize / (cu - 1);
        for (final GridBounds boundsGroup : (Iterable<GridBounds>) regionGraph.elements()) {
            for (final Point2 boundsGroupPoint : (Iterable<Point2>) boundsGroup.getCells().elements()) {
                if (copy.isSet(boundsGroupPoint.x + 1, boundsGroupPoint.y)) {
                    // The band stops after cr pixels or at x2, whichever comes first, and the
                    // distance c chooses the alpha.
                    for (int c = 0, cc = cr, row = boundsGroupPoint.y * size, d; c < cc
                            && (d = boundsGroupPoint.x + c) < x2; c++)
                        setPixel(pixels, row + d, c * rStep + it);
                }
                if (copy.isSet(boundsGroupPoint.x - 1, boundsGroupPoint.y)) {
                    // The leftward band is clipped at column 0, not at x.
                    for (int c = 0, cc = cl, row = boundsGroupPoint.y * size, d; c < cc
                            && (d = boundsGroupPoint.x - c) >= 0; c++)
                        setPixel(pixels, row + d, c * lStep + it);
                }
                if (copy.isSet(boundsGroupPoint.x, boundsGroupPoint.y + 1)) {
                    for (int c = 0, cc = cd, d; c < cc
                            && (d = boundsGroupPoint.y + c) < y2; c++)
                        setPixel(pixels, d * size + boundsGroupPoint.x, c * dStep + it);
                }
                if (copy.isSet(boundsGroupPoint.x, boundsGroupPoint.y - 1)) {
                    for (int c = 0, cc = cu, d; c < cc
                            && (d = boundsGroupPoint.y - c) >= 0; c++)
                        setPixel(pixels, d * size + boundsGroupPoint.x, c * uStep + it);
                }
            }
        }
    }

    /**
     * Returns 0 and appends the cells from start to target to outList on success. On failure it
     * returns a negative code and leaves outList untouched.
     */
    public static int findPath(final int[] srcBuffer, final int size, final int srcWidth, final int srcHeight,
                               final int matchColor, final ObjectList2 outList) {
        final BitGrid border;
        // The start marker is the first pixel in row-major order with red 128..255 and green
        // exactly 0.
        final Point2 source = scanForPoint(srcBuffer, size, srcWidth, srcHeight, 128, 0,
                255, 0, new Point2());
        if (source.x < 0)
            return -1000;
        // The start coordinates are saved here because the next scan overwrites the same Point2
        // with the target.
        final int sx = source.x, sy = source.y;
        // The target marker has red exactly 0 and green 128..255.
        scanForPoint(srcBuffer, size, srcWidth, srcHeight, 0, 128,
                0, 255, source);
        if (source.x < 0)
            return -1001;
        final int r = matchColor >>> 16 & 0xff, g = matchColor >>> 8 & 0xff, b = matchColor & 0xff;
        // The search runs only when neither marker pixel has matchColor; otherwise the method
        // returns -1204.
        if (!(border = BitGrid.create(srcBuffer, size,
                0, 0, srcWidth, srcHeight, r, g, b, r, g, b)).isSet(sx, sy) && !border.isSet(source.x, source.y)) {
            // SearchState takes height before width, so below grid.length bounds rows and
            // grid[0].length bounds columns.
            final SearchState state = new SearchState(srcHeight, srcWidth, new Node(sx, sy), new Node(source.getMinimum(), source.getMaximum()), border, (byte) 0);
            state.open.add(state.start);
            ObjectList2 result = null;
            while (!state.open.isEmpty()) {
                // Each polled node goes to closed before its neighbours are relaxed, and reaching
                // the target ends the loop at once.
                final Node u = (Node) state.open.poll();
                state.closed.add(u);
                if (u.equals(state.target)) {
                    final ObjectList2 path = new ObjectList().append(u);
                    // Walks the parent links back to the start, inserting at index 0 each time, so
                    // the path runs from start to target.
                    for (Node cur = u.parent; cur != null; cur = cur.parent)
                        path.insertAt(0, cur);
                    result = path;
                    break;
                }
                // Straight moves cost 10 and diagonal moves 14, an integer approximation of ten
                // times the square root of two. Each neighbour is bounds-checked against the grid
                // before relax.
                final int row = u.y - 1;
                if ((row) >= 0) {
                    if (u.x - 1 >= 0)
                        state.relax(u, u.x - 1, row, 14);
                    if (u.x + 1 < state.grid[0].length)
                        state.relax(u, u.x + 1, row, 14);
                    state.relax(u, u.x, row, 10);
                }
                if (u.x - 1 >= 0)
                    state.relax(u, u.x - 1, u.y, 10);
                if (u.x + 1 < state.grid[0].length)
                    state.relax(u, u.x + 1, u.y, 10);
                final int row2 = u.y + 1;
                if (row2 < state.grid.length) {
                    if (u.x - 1 >= 0)
                        state.relax(u, u.x - 1, row2, 14);
                    if (u.x + 1 < state.grid[0].length)
                        state.relax(u, u.x + 1, row2, 14);
                    state.relax(u, u.x, row2, 10);
                }
            }
            // The open set ran empty without reaching the target.
            if (result == null)
                return -1224;
            for (final Node u : (Iterable<Node>) result.elements())
                outList.add(new Point2(u.x, u.y));
            return 0;
        }
        return -1204;
    }

    /** Replaces the pixels of the region whose colour lies in [lowColor..highColor] (per channel) by blockColor. */
    public static void prepare(final int[] pixels, final int stride, final int x, final int y, final int width,
                               final int height, final int lowColor, final int highColor, final int blockColor) {
        // Both colours are unpacked into channels once here, and the rows y to y + height - 1 are
        // handed to runParallel.
        Concurrency.runParallel(y, y + height, new ThresholdPixelFilter(stride, x, width, pixels,
                lowColor >>> 16 & 0xff, lowColor >>> 8 & 0xff, lowColor & 0xff,
                highColor >>> 16 & 0xff, highColor >>> 8 & 0xff, highColor & 0xff, blockColor));
    }

    /** Grows the pixels of matchColor by cr/cl columns to the right/left and cd/cu rows down/up, in fillColor. */
    public static void dilate(final int[] pixels, final int stride, final int x, final int y, final int width,
                              final int height, final int matchColor, final int fillColor,
                              final int cr, final int cl, final int cd, final int cu) {
        // target starts as a full copy, so pixels the row tasks do not fill keep their values.
        final int[] target = pixels.clone();
        Concurrency.runParallel(y, y + height, new FillRegion(stride, x, width, pixels, matchColor,
                cu, cd + 1, y + height, cl, cr + 1, target, fillColor));
        // The result is written back only after every row task has finished.
        System.arraycopy(target, 0, pixels, 0, pixels.length);
    }

    /**
     * Shrinks the pixels of matchColor by cr/cl columns and cd/cu rows: the other pixels of the region grow into
     * them; what they take becomes transparent.
     */
    public static void erode(final int[] pixels, final int stride, final int x, final int y, final int width,
                             final int height, final int matchColor, final int fillColor,
                             final int cr, final int cl, final int cd, final int cu) {
        // ~matchColor differs from matchColor in every bit, so the two can never be confused.
        final int other = ~matchColor;
        final int[] inverse = pixels.clone();
        // Inside the rectangle, inverse holds only matchColor or other; outside it, inverse keeps
        // the original pixels.
        for (int row = y; row < y + height; row++) {
            for (int i = row * stride + x, end = i + width; i < end; i++) {
                inverse[i] = pixels[i] == matchColor ? matchColor : other;
            }
        }
        // Growing the other pixels by the same counts eats into the matchColor area from each side
        // where it meets a non-match pixel.
        dilate(inverse, stride, x, y, width, height, other, other, cr, cl, cd, cu);
        for (int row = y; row < y + height; row++) {
            for (int i = row * stride + x, end = i + width; i < end; i++) {
                // A pixel that was matchColor and was covered by that growth is cleared to 0,
                // which zeroes all four channels.
                if (pixels[i] == matchColor && inverse[i] == other) {
                    pixels[i] = 0;
                }
            }
        }
    }

    /**
     * Finds the first pixel, row by row, whose red lies in [rMin..rMax] and green in [gMin..gMax].
     * @return out with its position, x = -1 if there is none
     */
    public static Point2 scanForPoint(final int[] pixels, final int stride, final int width, final int height,
                                      final int rMin, final int gMin, final int rMax, final int gMax, final Point2 out) {
        for (int y = 0; y < height; y++) {
            for (int x = 0, i = y * stride; x < width; x++, i++) {
                final int r = pixels[i] >>> 16 & 0xff, g = pixels[i] >>> 8 & 0xff;
                if (r >= rMin && r <= rMax && g >= gMin && g <= gMax) {
                    out.x = x;
                    out.y = y;
                    return out;
                }
            }
        }
        // Only x is reset when nothing matches, so y keeps the caller's value, and callers test x
        // alone.
        out.x = -1;
        return out;
    }

    /** Sets the alpha (0..255) of the pixel at index. */
    public static void setPixel(final int[] pixels, final int index, final int value) {
        // For example, a value of 300 becomes alpha 255 and -5 becomes 0, while the low 24 colour
        // bits stay as they were.
        pixels[index] = MathUtils.clamp(value, 0, 255) << 24 | pixels[index] & 0xffffff;
    }
}
