package lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

/**
 * State of the A* search of {@link RegionBorders#findPath} on a grid: set cells are blocked.
 * Straight steps cost 10, diagonal steps 14; the estimate is the octile distance to the target.
 */
final class SearchState {
    final Node start;
    final Node target;
    /** [row][column], true = blocked */
    final boolean[][] grid;
    /** cells to expand, cheapest first */
    final PriorityQueue<Node> open = new PriorityQueue<Node>(64, (a, b) -> a.f - b.f);
    /** cells already expanded */
    final HashSet<Node> closed = new HashSet<Node>();
    /** the best node found so far for each cell */
    private final HashMap<Node, Node> best = new HashMap<Node, Node>();

    SearchState(int rows, int cols, Node start, Node target, BitGrid grid, byte mode) {
        this.start = start;
        this.target = target;
        this.grid = grid.cells;
        start.g = 0;
        start.f = estimate(start.x, start.y);
        best.put(start, start);
    }

    private int estimate(int x, int y) {
        int dx = Math.abs(x - target.x), dy = Math.abs(y - target.y);
        return 10 * (dx + dy) - 6 * Math.min(dx, dy);
    }

    /** Reaches the cell (x, y) from u at the given step cost, if that is shorter than what was known. */
    void relax(Node u, int x, int y, int cost) {
        if (grid[y][x]) {
            return;
        }
        Node v = new Node(x, y);
        if (closed.contains(v)) {
            return;
        }
        int g = u.g + cost;
        Node known = best.get(v);
        if (known != null && known.g <= g) {
            return;
        }
        v.parent = u;
        v.g = g;
        v.f = g + estimate(x, y);
        best.put(v, v);
        open.add(v);
    }
}
