/*
 * Extends BooleanSelect with one arbitrary value per item, kept index-aligned with the inherited
 * items because every addition, clear, write and read goes through both.
 */
package lib;

public class ValueAttribute extends BooleanSelect {

    private final ObjectList/*<Object>*/ values = new ObjectList();

    /** Index of the item added by {@link #setDefault}, or -1 */
    public int defaultIndex = -1;

    public final ValueAttribute addAttributeValue(String name, String caption, boolean selected, Object value) {
        // Calls super.addItem directly, since the addItem override below would re-enter this
        // method.
        super.addItem(name, caption, selected);
        this.values.add(value);
        return this;
    }

    /** Adds an item that stands for the default choice and remembers its index. */
    public final ValueAttribute setDefault(String name, Object value) {
        this.defaultIndex = this.values.size();
        return addAttributeValue(name, null, true, value);
    }

    public final Object setValue(int index, Object value) {
        return values.set(index, value);
    }

    public final Object getValue(int index) {
        return values.get(index);
    }

    public final Object getCurrentValue() {
        // selected2 below zero means nothing is selected.
        return (selected2 < 0) ? null : getValue(selected2);
    }

    @Override
    public final void writeItem(ObjectList2 out, int itemIndex) {
        super.writeItem(out, itemIndex);
        // The value follows the inherited item data; readItem reads it back in the same order.
        out.add(getValue(itemIndex));
    }

    @Override
    public final void readItem(ObjectList2 in, int itemIndex) {
        super.readItem(in, itemIndex);
        setValue(itemIndex, in.nextValue());
    }

    @Override
    public final ValueAttribute clearItems() {
        super.clearItems();
        values.clear();
        return this;
    }

    @Override
    public final BooleanSelect addItem(String name, String text, boolean checked) {
        // Plain additions get a null value.
        return addAttributeValue(name, text, checked, null);
    }

}
