/*
 * Declares an effect with three ParamId-tagged parameter arrays that accepts a single media type
 * code.
 */
package lib;

public class AudioGainBase extends Effect {

    @ParamId(id = 1221)
    public byte[] denominators = null;
    @ParamId(id = 1222)
    public byte[] numerators = null;
    @ParamId(id = 1223)
    public float[] ratios = null;

    /**
     * Only media type 97 matches, and the layer argument is ignored.
     */
    @Override
    public final boolean supports(int mediaType, Layer sl) {
        return 97 == mediaType;
    }

    @Override
    public final int getEffectId() {
        return 10001200;
    }
}
