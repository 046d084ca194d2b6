/*
 * Proxies an Effect: identity, support checks and exclusion are answered from the wrapped effect
 * through Effect's static helpers. The name, description and provider labels come from the JSON
 * object, with the defaults script, an empty string and unknown, and the message table is not
 * consulted for them. The end label is always message 10000004, and the wrapper never reports
 * itself as an image.
 */
package lib;

/**
 * Wraps an effect and labels it from a JSON description.
 */
public class EffectWrapper extends Effect
{
    final Effect inner;
    final JsonObject params;

    /**
     * @param effect to proxy
     * @param info the labels of the wrapper
     */
    public EffectWrapper(Effect effect, JsonObject info)
    {
        inner = effect;
        params = info;
    }

    @Override
    public final int getEffectId()
    {
        return getEffectIdOf(inner);
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        return supports(inner, code, c);
    }

    @Override
    public final String getName2(StringTable messages)
    {
        return (String) params.getOrDefault("name", "script");
    }

    @Override
    public final String getDescription(StringTable messages)
    {
        return (String) params.getOrDefault("description", "");
    }

    @Override
    public final boolean isExcluded()
    {
        return isExcluded(this.inner);
    }

    @Override
    public final boolean isImage()
    {
        return false;
    }

    @Override
    public final String getStartLabel(StringTable messages)
    {
        return (String) params.getOrDefault("provider", "unknown");
    }

    @Override
    public final String getEndLabel(StringTable messages)
    {
        return messages.getString(10000004, null);
    }
}
