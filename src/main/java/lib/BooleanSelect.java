/*
 * Adds an enabled flag to each item of a valued select list, kept in a list that runs parallel to
 * the labels and values. The flags are saved and restored through the write and read hooks during
 * rebuild. decorate passes each flag to its menu button's setVisibleAndRefresh. Disabling the
 * selected item moves the selection to the first enabled one.
 */
package lib;

public class BooleanSelect extends ValuedSelect {
    private final ObjectList2 flags = new ObjectList();
    /**
     * Items default to enabled, including those re-added by rebuild, so the flags list grows in
     * step with the labels.
     */
    @Override public final ValuedSelect addItem(final String s, final String value) { return this.addItem(s, value, true); }
    public BooleanSelect addItem(final String s, final String value, final boolean enabled) { super.addItem(s, value); this.flags.add(Boolean.valueOf(enabled)); return this; }
    /**
     * If indexOf finds no enabled item and returns a negative index, selectIndex accepts it and
     * nothing stays selected.
     */
    public final BooleanSelect setFlag(final int i, final boolean enabled) { this.flags.set(i, Boolean.valueOf(enabled)); if(!enabled && super.selected2 == i) super.selectIndex(this.flags.indexOf(Boolean.TRUE), true, true); return this; }
    @Override public void writeItem(final ObjectList2 data, final int i) { super.writeItem(data, i); data.add(Boolean.valueOf(((Boolean)flags.get(i)).booleanValue())); }
    /**
     * Reads its value after the base class has taken its own, matching the order writeItem
     * appended them.
     */
    @Override public void readItem(final ObjectList2 data, final int i) {  super.readItem(data, i); setFlag(i, ((Boolean)data.nextValue()).booleanValue()); }
    @Override public final TextButton decorate(final TextButton button, final int x) { button.setVisibleAndRefresh(((Boolean)flags.get(x)).booleanValue(), false, false); return super.decorate(button, x); }
    @Override public BooleanSelect clearItems() { super.clearItems(); this.flags.clear(); return this; }
}
