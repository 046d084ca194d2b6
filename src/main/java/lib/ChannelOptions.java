/*
 * Lists the channel choices offered for MotionEffect.channel; only OPTION_NONE exists.
 */
package lib;

@ParamKey(index = 0)
public interface ChannelOptions {

    @ParamId(label = 10001182, hint = 10001183)
    int OPTION_NONE  = 0;
}
