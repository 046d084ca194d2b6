/*
 * Declares five abstract board-position predicates that subclasses must implement, layered on top
 * of PictureCapabilities.
 */
package lib;

public abstract class BoardRules extends PictureCapabilities {
    protected abstract boolean isInside(int x, int y, int z);
    protected abstract boolean isValid(int x, int y);
    protected abstract boolean canMove(int x, int y, int z);
    protected abstract boolean canJump(int x, int y, int z);
    protected abstract boolean canMoveTo(int x, int y, int z, int w);
}
