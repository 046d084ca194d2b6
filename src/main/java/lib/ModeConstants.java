/*
 * Two mask modes offered through the Options annotation: outer is 1, inner is 0.
 */
package lib;

@ParamKey(index = 0)
public interface ModeConstants
{
    @ParamId(id = 10001104, hint = 10001105)
    int MODE_OUTER = 1;

    @ParamId(id = 1214, hint = 10001106)
    int MODE_INNER = 0;
}
