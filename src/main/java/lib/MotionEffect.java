/*
 * Holds the channel, strength, limit, direction and phase parameters of a motion effect and
 * accepts only layer type code 118.
 */
package lib;

public class MotionEffect extends Effect {

    /*
     * Public members.
     */

    @ParamId(label = 1216)
    @Options(value=ChannelOptions.class)
    public int channel = ChannelOptions.OPTION_NONE;
    @ParamId(label = 10001190, hint = 10001191)
    public float strength = 5F;
    // Threshold, %
    @ParamId(label = 10001192, hint = 10001193)
    public int limit = 50;
    /**
     * Direction and phase take their choices from the same ModeConstants list.
     */
    @ParamId(label = 10001194, hint = 10001195)
    @Options(value=ModeConstants.class)
    public int direction = 1;
    @ParamId(label = 10001196, hint = 10001197)
    @Options(value=ModeConstants.class)
    public int phase = 0;

    /*
     * Public methods.
     */

    @Override
    public final int getEffectId() {
        return 10001180;
    }

    @Override
    public final boolean supports(final int type, final Layer layer) {
        if (118 == type) return true;
        return false;
    }
}
