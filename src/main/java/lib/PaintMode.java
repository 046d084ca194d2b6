package lib;

/**
 * Tells from the current paint colour ({@code Canvas.getState()}) what a widget paints.
 */
public final class PaintMode {

    private PaintMode() {
    }

    /** Whether the background is filled: the colour is not fully transparent. */
    public static boolean fillsBackground(int argb) {
        return (argb >>> 24) != 0;
    }

    /** Whether the details are skipped: the colour is fully transparent. */
    public static boolean skipsDetails(int argb) {
        return (argb >>> 24) == 0;
    }
}
