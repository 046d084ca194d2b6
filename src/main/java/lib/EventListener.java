package lib;

/**
 * Generic event listener.
 */
public interface EventListener {
  /**
   * Notifies of an event
   *
   * @param eventType type of the event as defined in implementing class
   * @param source    event source, context-dependent
   * @param data      data to be passed together with the event
   */
  void onEvent(int eventType, Object source, Object data);
}
