package lib;

/** Closes the popup menu it was created for. */
final class CompletionCallback implements EventListener {

    private final PopupMenu task;

    CompletionCallback(PopupMenu menu) {
        task = menu;
    }

    @Override
    public final void onEvent(int cmdId, Object src, Object data) {
        task.close2(true);
    }
}
