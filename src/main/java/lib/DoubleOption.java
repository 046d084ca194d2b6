/*
 * An effect holding a double minValue and a step, applying only to category 118 and media type 99
 * and marked excluded.
 */
package lib;

public class DoubleOption extends Effect {

	@ParamId(label = 10001042, hint = 10001043)
	@ParamRange(min = 2, max = 0)
	public double minValue = -1.0;

	@ParamKey(index = 1)
	public double step = 0.0;

	@Override
	public final boolean supports(int category, Layer target) {
		if (118 == category) {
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
	public final boolean isExcluded() {
		return true;
	}

	@Override
	public final int getEffectId() {
		return 10001040;
	}

}
