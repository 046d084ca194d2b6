/*
 * Stores the kind, width, height and sampling settings of a centered effect and accepts only layer
 * type codes 118 and 105; CenteredFilterEffect reads these fields to render.
 */
package lib;

public class CenteredEffect extends Effect {

    @ParamId(label = 10000092)
    public int kind = 0;
    /**
     * A value of -1 marks the size as unset; CenteredFilterEffect.addProperties replaces it with
     * half the source size.
     */
    @ParamId(label = 10000093)
    public int width = -1;
    @ParamId(label = 10000094)
    public int height = -1;
    @ParamId(label = 10000096)
    @Options(value=SamplingMode.class)
    public int sampling = 0;

    public CenteredEffect() {}
    public CenteredEffect(final int kind, final int s, final int t) {
        this.kind = kind;
        this.width  = s;
        this.height = t;
    }

    @Override
    public final boolean supports(final int type, final Layer layer) {
        if (118 != type && 105 != type) return false;
        return true;
    }

    @Override
    public final int getEffectId() {
        return 10000090;
    }
}
