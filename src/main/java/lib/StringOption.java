/*
 * Option holding a chosen text value and its display name; at render time the text becomes the
 * filter for code 97 or the codec for code 118. Its widget is a ValueAttribute filled by the Clip
 * layer. applyWidget stores the selected entry's value in text and the widget's description in
 * key, which appendField prints. It supports codes 118 and 97 and type 102.
 */
package lib;

import java.lang.reflect.Field;

public class StringOption extends Effect
{
    @ParamId(id = 10000012)
    public String text = null;

    /** name for display */
    @ParamKey(index = 1)
    public String key = null;

    public StringOption()
    {

    }

    public StringOption(String text, String key)
    {
        this.text = text;
        this.key = key;
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        switch (code) {
            case 118:
            case 97:
                break;
            default:
                return  false;
        }

        return true;
    }

    @Override
    public final boolean supportsType(int type)
    {
        switch (type) {
            case 102:
                break;
            default:
                return  false;
        }

        return true;
    }

    @Override
    public final int getEffectId()
    {
        return 10000010;
    }

    @Override
    public final Button createWidget(StringTable messages, ParamId label, Field field, Object ref, Layer c, ActionDispatcher callback)
    {
        ValueAttribute output = new ValueAttribute();
        ((Clip) c).applyTo(output, null, false, false);
        int index;
        // With no current value, the clip's label is matched instead; matching is against each
        // option's value.
        if (ref == null) {
            index = AppSupport.indexOfOption(output, ((Clip) c).label);
        }
        else {
            index = AppSupport.indexOfOption(output, (String) ref);
        }
        output.selectIndex(index, false, false);
        return output;
    }

    @Override
    public final void applyWidget(ParamId property, Class key, Button op, Field field, Object ref)
    {
        ValueAttribute container = (ValueAttribute) op;
        // The selected value must be a KeyValue whose value is a String.
        KeyValue selectedOption = (KeyValue) container.getCurrentValue();
        this.text = (String) selectedOption.value;
        this.key = container.describe();
    }

    @Override
    public final void appendField(Field field, CharBuffer out, Object fieldValue, StringTable messages, ParamId key)
    {
        // Prints the stored display name, not fieldValue.
        out.append(this.key);
    }

    @Override
    public final void onRender(FilteredFrameGrabber c, int code)
    {
        switch (code) {
            case 97:
                c.setFilter(text);
                break;
            case 118:
                c.setCodec(text);
                return;
            default:
                return;
        }
    }
}
