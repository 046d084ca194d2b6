/*
 * An effect holding a FlagSet choice that starts at optionB. It applies only to category 118 and
 * media type 112 and is never visible.
 */
package lib;

public class IntOption extends Effect {

	@ParamId(label = 1215)
	@Options(FlagSet.class)
	public int value = FlagSet.optionB;

	@Override
	public final boolean supports(int category, Layer target) {
		if (category == 118) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean supportsType(int mediaType) {
		if (112 == mediaType) {
			return true;
		}
		return false;
	}

	@Override
	public final int getEffectId() {
		return 10000030;
	}

	@Override
	public final boolean isVisible() {
		return false;
	}

}
