/*
 * An effect holding a free-text value, null by default, that applies only to category 118 and
 * media type 112 and is marked excluded; FormatOption adds validation on top.
 */
package lib;

public class TextOption extends Effect {

	@ParamId(label = 10000062)
	public String value = null;

	@Override
	public final boolean supports(int category, Layer target) {
		if (118 == category) {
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
	public final boolean isExcluded() {
		return true;
	}

	@Override
	public final int getEffectId() {
		return 10000060;
	}

}
