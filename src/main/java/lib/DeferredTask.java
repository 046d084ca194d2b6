package lib;

/** Popup menu for editing an effect; tells the effect when it closes. */
final class DeferredTask extends PopupMenu {

    private ActionDispatcher owner2;
    private final Effect parentTask;

    DeferredTask(ActionDispatcher disp, Effect effect) {
        owner2 = disp;
        parentTask = effect;
    }

    @Override
    public final void close2(boolean immediate) {
        super.close2(immediate);
        parentTask.handleAction(-51, this, owner2);
    }
}
