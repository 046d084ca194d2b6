package lib;

/**
 * Provides the range of a value
 */
public interface Measurable {
  /**
   * @return minimum value
   */
  int getMinimum();


  /**
   * @return maximum value
   */
  int getMaximum();
}
