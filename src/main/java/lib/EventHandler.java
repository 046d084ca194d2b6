package lib;

public interface EventHandler extends EventListener {
  /**
   * Invoked when the event is received.
   */
  @Override
  void onEvent(int state, Object source, Object commandData);
}
