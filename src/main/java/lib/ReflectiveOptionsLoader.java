/*
 * Creates fresh instances of the wrapped effect's class and fills their ParamId-annotated public
 * fields, inherited ones included, from the options array in the wrapper's JSON.
 */
package lib;

import java.lang.reflect.Field;

/**
 * An effect wrapper that copies option values into the public fields of a new instance by reflection.
 */
public final class ReflectiveOptionsLoader extends EffectWrapper
{
    public ReflectiveOptionsLoader(Effect effect, JsonObject info)
    {
        super(effect, info);
    }

    @Override
    public final Effect getSelf() throws IllegalAccessException, InstantiationException
    {
        // Each call makes a new object through the class's no-argument constructor.
        Effect inner = (Effect) this.inner.getClass().newInstance();

        JsonArray options = (JsonArray) params.getTyped("options", JsonArray.class);

        Field[] fields = inner.getClass().getFields();
        for (int m = 0, cmax = fields.length; m < cmax; m++) {
            Field f = fields[m];
            ParamId attrib = f.getAnnotation(ParamId.class);

            if (attrib == null) {
                continue;
            }

            String itemId = String.valueOf(attrib.id());
            // Each entry is an object whose first key is the option id as text. The array is
            // scanned from the end, so when two entries share an id the earlier one is written
            // last and wins; values 1.5 then 0.5 under one id leave the field at 1.5.
            for (int i = options.size(); --i >= 0; ) {
                JsonObject entry = (JsonObject) options.getAs(i, JsonObject.class, null);
                String optionId = (String) entry.elements().iterator().next();
                if (itemId.equals(optionId)) {
                    // convert the option value to the field's type
                    f.set(inner, Bytes.convert(entry.get(optionId), f.getType(), 0.0, null));
                }
            }
        }

        return inner;
    }
}
