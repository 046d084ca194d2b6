/*
 * Forwards any event to the owning effect, reapplying its values from the stored container, layer
 * and dispatcher; the event code and both arguments are ignored.
 */
package lib;

final class CallbackRunner implements EventListener {
    private Effect owner;
    private final Container settings;
    private final Layer node;
    private final ActionDispatcher context;

    CallbackRunner(Effect effect, Container container, Layer layer, ActionDispatcher actions) {
        owner = effect;
        settings = container;
        node = layer;
        context = actions;
    }

    @Override
    public final void onEvent(int event, Object first, Object second) {
        // The owner is passed as both receiver and first argument.
        owner.applyValues(owner, settings, node, context);
    }
}
