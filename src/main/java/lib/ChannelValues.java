package lib;

@OptionIndex(category=0)
public interface ChannelValues {

    @OptionText(nameId=10000048, helpId=10000049)
    public static final int valueA = 33;
    @OptionText(nameId=10000050, helpId=10000051)
    public static final int valueB = 242;
    @OptionText(nameId=10000052, helpId=10000053)
    public static final int valueC = 34;
    @OptionText(nameId=10000054, helpId=10000055)
    public static final int valueD = 35;
    @OptionText(nameId=10000056, helpId=10000057)
    public static final int valueE = 51;


}
