/*
 * Base effect that carries a rate parameter, 1 by default. It accepts media type 97 in supports
 * and 112 in supportsType, and labels its end FFmpeg.
 */
package lib;

public class RateFilterBase extends Effect {

    @ParamId(id = 10001212, altId = 10001213)
    public float rate = 1f;

    @Override
    public final boolean supports(int mediaType, Layer sl) {
        return 97 == mediaType;
    }

    @Override
    public final boolean supportsType(int mediaType) {
        return 112 == mediaType;
    }

    @Override
    public final String getEndLabel(StringTable table) {
        return "FFmpeg";
    }

    @Override
    public final int getEffectId() {
        return 10001210;
    }
}
