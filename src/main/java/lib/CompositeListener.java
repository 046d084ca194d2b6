package lib;

/**
 * An event listener that notifies a chain of {@link EventListener}s of every event.
 * Maintains a set of {@link EventListener}s which it will notify upon receiving events
 */
public class CompositeListener implements EventListener {
  private final Deque2 listeners = new QueueStore(false, 0);

  /**
   * Adds an event listener to the chain
   */
  public final CompositeListener addListener(EventListener listener) {
    listeners.add(listener);
    return this;
  }

  @Override
  public final void onEvent(int eventType, Object source, Object data) {
    for (EventListener listener : (Iterable<EventListener>) listeners.elements()) {
      listener.onEvent(eventType, source, data);
    }
  }
}
