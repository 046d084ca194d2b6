package lib;

/**
 * A cell of the A* search of {@link RegionBorders#findPath}: its position, the way back and its costs.
 */
final class Node {
    final int x;
    final int y;
    /** the cell this one was reached from */
    Node parent;
    /** cost from the start */
    int g;
    /** g plus the estimate to the target */
    int f;

    Node(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && ((Node) o).x == x && ((Node) o).y == y;
    }

    @Override
    public int hashCode() {
        return y * 31 + x;
    }
}
