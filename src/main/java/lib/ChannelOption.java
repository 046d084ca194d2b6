/*
 * An effect whose int value is picked from the ChannelValues constants and starts at 242. findById
 * turns such a value into one FlagSet bit. The effect applies only to categories 118 and 105 and
 * media type 99, and it is never visible.
 */
package lib;

public class ChannelOption extends Effect {

	// Maps a channel value to its flag
	public static int findById(int value) {
		switch (value) {
			case 242 :
				return FlagSet.optionB;
			case 34 :
				return FlagSet.optionC;
			case 33 :
				return FlagSet.optionA;
			// Any value not listed above, including 35 and 51 from ChannelValues, falls back to
			// optionD.
			default :
				return FlagSet.optionD;
		}
	}

	@ParamId(label = 1215)
	@Options(ChannelValues.class)
	public int value;

	public ChannelOption() {
		value = 242;
	}

	@Override
	public final boolean supports(int category, Layer target) {
		switch (category) {
			case 118 :
			case 105 :
				return true;
		}
		return false;
	}

	@Override
	public final boolean supportsType(int mediaType) {
		if (99 == mediaType) {
			return true;
		}
		return false;
	}

	@Override
	public final int getEffectId() {
		return 10000046;
	}

	@Override
	public final boolean isVisible() {
		return false;
	}
}
