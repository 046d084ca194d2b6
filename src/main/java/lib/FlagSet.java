package lib;

@OptionIndex(category = 0)
public interface FlagSet {

	@OptionText(nameId = 10000048, helpId = 10000049)
	public static final int optionA = 1 << 4;
	@OptionText(nameId = 10000050, helpId = 10000051)
	public static final int optionB = 1 << 0;
	@OptionText(nameId = 10000052, helpId = 10000053)
	public static final int optionC = 1 << 1;
	@OptionText(nameId = 10000054, helpId = 10000055)
	public static final int optionD = 1 << 2;

}
