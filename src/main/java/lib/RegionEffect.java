/*
 * Holds a region's size and offset as parameters keyed 1 to 4. It accepts layer type codes 118 and
 * 105 and track ids 99 and 105, and reports a fixed effect id.
 */
package lib;

public abstract class RegionEffect extends Effect implements EventListener {

    /**
     * A width or height of 0 means unset; RegionControlsEffect then fills in the source size.
     */
    @ParamKey(index = 1)
    @ParamId(label = 10000154)
    @InputFormat(kind = 1, flags = 1)
    public int width = 0;
    @ParamKey(index = 2)
    @ParamId(label = 10000155)
    @InputFormat(kind = 1, flags = 1)
    public int height = 0;
    @ParamKey(index = 3)
    @ParamId(label = 10000152)
    @InputFormat(kind = 1)
    public int offsetX = 0;
    @ParamKey(index = 4)
    @ParamId(label = 10000153)
    @InputFormat(kind = 1)
    public int offsetY = 0;

    RegionEffect() {}
    /**
     * Offsets start at 0, and s and t become width and height.
     */
    RegionEffect(final int s, final int t) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.width  = s;
        this.height = t;
    }

    @Override
    public final boolean supports(final int type, final Layer layer) {
        if (118 != type && 105 != type) return false;
        return true;
    }

    @Override
    public final boolean supportsType(final int effectTrackId) {
        if (99 != effectTrackId && 105 != effectTrackId) return false;
        return true;
    }

    @Override
    public final int getEffectId() {
        return 10000150;
    }
}
