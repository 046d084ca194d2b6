/*
 * Each constant is a single distinct bit, so they can be combined with bitwise OR. IntOption uses
 * optionB as its default, and ChannelOption.findById returns these.
 */
package lib;

@ParamKey(index = 0)
public interface FlagSet {

	@ParamId(label = 10000048, hint = 10000049)
	public static final int optionA = 1 << 4;
	@ParamId(label = 10000050, hint = 10000051)
	public static final int optionB = 1 << 0;
	@ParamId(label = 10000052, hint = 10000053)
	public static final int optionC = 1 << 1;
	@ParamId(label = 10000054, hint = 10000055)
	public static final int optionD = 1 << 2;

}
