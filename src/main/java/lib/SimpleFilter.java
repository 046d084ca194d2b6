/*
 * ObjectOption effect with id 10000085, built either empty or from a FlexMap of settings.
 */
package lib;

public class SimpleFilter extends ObjectOption {

    public SimpleFilter() {}

    public SimpleFilter(FlexMap settings) {
        super(settings);
    }

    @Override
    public final int getEffectId() {
        return 10000085;
    }
}
