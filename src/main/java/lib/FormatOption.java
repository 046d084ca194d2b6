/*
 * A text option that first lets the base class apply values. It then rejects an empty value, or
 * one holding a format= filter at the start or after a comma, with a localized message.
 */
package lib;

public class FormatOption extends TextOption {

	@Override
	public final String getEndLabel(StringTable resources) {
		return "FFmpeg";
	}

	@Override
	public final void applyValues(Container extras, Layer target, ActionDispatcher dispatch, boolean validate) {
		super.applyValues(extras, target, dispatch, validate);
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException(dispatch
				.resources.getString(10000062, null));
		}
		String prefix;
		prefix = "format=";

		// A format filter may not be given here
		String text;
		// For example "scale=640:-1,format=gray" is rejected because it contains ",format=".
		if ((text = value.toString()).startsWith(prefix)
				|| text.contains(",".concat(String.valueOf(prefix)))) {
			throw new IllegalArgumentException(dispatch
				.resources.getString(10000065, null));
		}
	}

}
