/*
 * Base effect holding a filter string as a parameter. It accepts media type 97 in supports and
 * type 112 in supportsType, and always labels its end as FFmpeg.
 */
package lib;

public class FFmpegFilterBase extends Effect {

    @ParamId(id = 10000062)
    public String filterName = null;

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
        return 10000063;
    }
}
