package lib;

/**
 * A measurable object with current value and value change step
 */
public interface Bounded extends Measurable {
  /**
   * @return current value
   */
  int getValue();

  /**
   * @return value change step
   */
  int getStep();
}
