/*
 * Effect option whose value is a FlexMap, returned by getSource. It answers true for codes 118,
 * 97, 105, 115 and 116 and for type 99, and it is never excluded. getEffectId is the only override
 * left open to subclasses.
 */
package lib;

public class ObjectOption extends Effect
{
    @ParamKey(index = 1)
    public FlexMap settings;

    public ObjectOption(FlexMap settings)
    {
        this.settings = settings;
        // An empty map, including the fresh one from the default constructor, gets putChained with
        // key title and a null value.
        if (settings.isEmpty()) {
            settings.putChained("title", null);
        }
    }

    public ObjectOption()
    {
        this(new FlexMap());
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        switch (code) {
            case 118:
            case 97:
            case 105:
            case 115:
            case 116:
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
            case 99:
                break;
            default:
                return  false;
        }

        return true;
    }

    @Override
    public final boolean isExcluded()
    {
        return false;
    }

    @Override
    public int getEffectId()
    {
        return 10000080;
    }

    @Override
    public final Object getSource()
    {
        return settings;
    }
}
