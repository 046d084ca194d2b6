/*
 * Static helpers, each passing its arguments unchanged to one PictureView method and returning
 * that method's result. Several names differ from the target they reach: update calls onStop,
 * render calls onPause, pause calls onResume and resume calls onReset, so callers must choose by
 * the target method rather than by helper name. The board checks reach the PictureView methods
 * named isInside, isValid, canMove, canJump and canMoveTo.
 */
package lib;

public class RulesHelper {
    public static void applyState(final PictureView view,
            final Canvas canvas, final boolean flag) {
        view.render(canvas, flag);
    }

    public static void init(final PictureView view) {
        view.onStart();
    }

    public static void update(final PictureView view) {
        view.onStop();
    }

    public static void render(final PictureView view) {
        view.onPause();
    }

    public static void pause(final PictureView view) {
        view.onResume();
    }

    public static void resume(final PictureView view) {
        view.onReset();
    }

    public static void dispose(final PictureView view) {
        view.onFinish();
    }

    public static void setSize(final PictureView view, final int width, final int height) {
        view.resize(width, height);
    }

    /**
     * Forwards beginIndex to supportsFlag.
     */
    public static boolean isEnabled(final PictureView view,
            final int beginIndex) {
        return view.supportsFlag(beginIndex);
    }

    /**
     * Forwards mode to supportsMode.
     */
    public static boolean isVisible(final PictureView view, final int mode) {
        return view.supportsMode(mode);
    }

    public static boolean checkFlags(final PictureView view, final int key,
            final boolean first, final boolean second) {
        return view.supportsFlags(key, first, second);
    }

    /**
     * Reaches isInside with three coordinates.
     */
    public static boolean testCell(final PictureView view, final int x,
            final int y, final int width) {
        return view.isInside(x, y, width);
    }

    public static boolean testPoint(final PictureView view, final int x,
            final int y) {
        return view.isValid(x, y);
    }

    /**
     * Reaches canMove, not a method named after placement.
     */
    public static boolean canPlace(final PictureView view, final int x,
            final int y, final int z) {
        return view.canMove(x, y, z);
    }

    /**
     * Reaches canJump with the same three ints.
     */
    public static boolean canMoveOnto(final PictureView view, final int x,
            final int y, final int width) {
        return view.canJump(x, y, width);
    }

    public static boolean testRect(final PictureView view, final int x,
            final int y, final int width, final int height) {
        // Reaches canMoveTo with all four ints in order.
        return view.canMoveTo(x, y, width, height);
    }

    public static boolean handleEvent(final PictureView view, final boolean flag,
            final int i, final Object o, final int x, final int y,
            final int b, final int x2) {
        // Passes all seven arguments in their declared order.
        return view.dispatchEvent(flag, i, o, x, y, b, x2);
    }
}
