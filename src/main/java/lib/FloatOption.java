/*
 * Effect option carrying a single gamma value between 0 and 2 that defaults to 1. It answers true
 * only for codes 118 and 115 and for type 99, and it is always excluded.
 */
package lib;

/**
 * Base option for floating point items
 */
public class FloatOption extends Effect
{
    @ParamRange(max = 2, min = 0)
    @ParamId(id = 10001084, hint = 10001263)
    public float gamma = 1.0F;

    @Override
    public final int getEffectId()
    {
        return 10001260;
    }

    @Override
    public final boolean hasSpecialType()
    {
        return false;
    }

    @Override
    public final boolean isExcluded()
    {
        return true;
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        switch (code) {
            case 118:
            case 115:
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
    public final void applyValues(Container e, Layer c, ActionDispatcher callback, boolean allowMenu)
    {
        super.applyValues(e, c, callback, allowMenu);
        // A zero gamma left after the base class applies the values is set back to 1, so zero
        // never stays.
        if (gamma == 0.0F) {
            gamma = 1.0F;
        }
    }
}
