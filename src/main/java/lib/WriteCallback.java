/*
 * Passes each event's element to ObjectDumper.writeValue with the buffer, value and depth fixed at
 * construction; the index and owner are ignored.
 */
package lib;

final class WriteCallback
        implements EventHandler {
    private final CharBuffer out;
    private final Object value;
    private final int depth;

    WriteCallback(CharBuffer out, Object value, int depth) {
        this.out = out;
        this.value = value;
        this.depth = depth;
    }

    @Override
    public final void onEvent(int index, Object owner, Object element) {
        ObjectDumper.writeValue(element, this.out, this.value, this.depth);
    }
}
