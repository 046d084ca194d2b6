/*
 * Option set for masking a frame. The source image file, the mask mode from ModeConstants, the x
 * and y offsets and the enabled flag carry ParamId labels, while the mask data, the invert flag
 * and the rectangle carry only ParamKey indices. It answers true only for codes 118 and 105.
 */
package lib;

import java.io.File;

public class ImageOptions extends Effect
{
    /** source to load image from */
    @ParamKey(index = 10000150)
    @ParamId(id = 10001102, hint = 10001103)
    @ParamExtensions(extensions = ".png,.jpg,.gif,.bmp")
    public File file = null;

    /** mask mode */
    @Options(value=ModeConstants.class)
    @ParamId(id = 1215)
    @ParamKey(index = 10000151)
    public int blendMode = ModeConstants.MODE_OUTER;

    /** x */
    @ParamId(id = 10000152)
    public int offsetX = 0;

    /** y */
    @ParamId(id = 10000153)
    public int offsetY = 0;

    /** enable or disable */
    @ParamId(id = 10001107, hint = 10001108)
    public boolean enabled = true;

    @ParamKey(index = 0)
    public ParallelArrayMap mask = null;

    @ParamKey(index = 1)
    public boolean invert = true;

    @ParamKey(index = 2)
    public Dimension2 extraOptions = null;

    @Override
    public final int getEffectId()
    {
        return 10001100;
    }

    @Override
    public final boolean supports(int code, Layer c)
    {
        switch (code) {
            case 118:
            case 105:
                break;
            default:
                return  false;
        }

        return true;
    }
}
