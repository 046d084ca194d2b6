/*
 * Choices offered for ChannelOption.value, each with a label and a hint resource id. findById maps
 * 33, 242 and 34 to separate flags and maps every other value to optionD.
 */
package lib;

@ParamKey(index = 0)
public interface ChannelValues {

    @ParamId(label = 10000048, hint = 10000049)
    public static final int valueA = 33;
    @ParamId(label = 10000050, hint = 10000051)
    public static final int valueB = 242;
    @ParamId(label = 10000052, hint = 10000053)
    public static final int valueC = 34;
    @ParamId(label = 10000054, hint = 10000055)
    public static final int valueD = 35;
    @ParamId(label = 10000056, hint = 10000057)
    public static final int valueE = 51;


}
