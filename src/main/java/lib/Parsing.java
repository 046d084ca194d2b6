package lib;

/**
 * Reads the values typed into the numeric text fields.
 */
public final class Parsing {

    private Parsing() {
    }

    /** Parses the text as a whole number ({@code Integer} when the default is one, else {@code Long}) or, with a decimal point or a {@code Double} default, as a {@code Double}; returns the default when it is no number. */
    public static Object parseValue(String text, Object def) {
        if (text == null || text.length() == 0) {
            return def;
        }
        try {
            if (text.indexOf('.') >= 0 || def instanceof Double) {
                return Double.valueOf(Double.parseDouble(text));
            }
            return def instanceof Integer ? (Object) Integer.valueOf(Integer.parseInt(text)) : Long.valueOf(Long.parseLong(text));
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** Whether the character may be pasted into a number field: a digit or '-'. */
    public static boolean isAllowedChar(char c) {
        return (c >= '0' && c <= '9') || c == '-';
    }
}
