package lib;

/**
 * A generic formatter of a value
 */
public interface ValueFormatter {
  /**
   * Formats a value.
   *
   * @param value   value to format
   * @param context a data of context-specific type
   * @return formatted value
   */
  Object format(int type, Object value, Object context);
}
