/*
 * Four sampling choices for CenteredEffect.sampling; MODE_DEFAULT 0 matches its initial value.
 */
package lib;

@ParamKey(index = 0)
public interface SamplingMode {

    @ParamId(label = 1202)
    int MODE_DEFAULT = 0;

    @ParamId(label = 10000097)
    int MODE_FIRST = 1;
    @ParamId(label = 10000098)
    int MODE_SECOND = 2;
    @ParamId(label = 10000099)
    int MODE_THIRD = 3;
}
