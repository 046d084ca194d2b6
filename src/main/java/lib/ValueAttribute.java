package lib;

public class ValueAttribute extends BooleanSelect {

    private final ObjectList/*<Object>*/ values = new GrowableObjectList();

    public final ValueAttribute addAttributeValue(String name, String caption, boolean selected, Object value) {
        super.addItem(name, caption, selected);
        this.values.add(value);
        return this;
    }

    public final Object setValue(int index, Object value) {
        return values.set(index, value);
    }

    public final Object getValue(int index) {
        return values.get(index);
    }

    public final Object getCurrentValue() {
        return (selectedIndex < 0) ? null : getValue(selectedIndex);
    }

    @Override
    public final void writeItem(ObjectList/*<Object>*/ out, int itemIndex) {
        super.writeItem(out, itemIndex);
        out.add(getValue(itemIndex));
    }

    @Override
    public final void readItem(ObjectList/*<Object>*/ in, int itemIndex) {
        super.readItem(in, itemIndex);
        setValue(itemIndex, in.nextValue());
    }

    @Override
    public final ValueAttribute clearItems() {
        super.clearItems();
        values.sorted();
        return this;
    }

    @Override
    public final BooleanSelect addItem(String name, String text, boolean checked) {
        return addAttributeValue(name, text, checked, null);
    }

}
