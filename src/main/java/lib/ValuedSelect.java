/*
 * Pairs each label with a value string held in a parallel list; a label added on its own stores
 * null. The value becomes the tooltip of its menu entry, and it is saved and restored across
 * rebuild.
 */
package lib;

public class ValuedSelect extends TextSelector {
    private final ObjectList2 values = new ObjectList();
    @Override public final TextSelector addItem(final String s) { return this.addItem(s, null); }
    public ValuedSelect addItem(final String s, final String value) { super.addItem(s); this.values.add(value); return this; }
    @Override public void writeItem(final ObjectList2 data, final int i) { super.writeItem(data, i); data.add((String)values.get(i)); }
    /**
     * rebuild's addItem first appends null at index i, so set replaces that placeholder.
     */
    @Override public void readItem(final ObjectList2 data, final int i) {  super.readItem(data, i); final String value = (String)data.nextValue(); values.set(i, value); }
    @Override public TextButton decorate(final TextButton button, final int x) { button.setToolTip((String)values.get(x)); return super.decorate(button, x); }
    @Override public ValuedSelect clearItems() { super.clearItems(); this.values.clear(); return this; }
}
