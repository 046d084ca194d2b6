package lib;

import java.io.File;

/** Receives the file chosen in the browse dialog and passes it on together with the originating button. */
final class FileCallback implements EventListener {

    private ActionDispatcher owner;
    private final Button item;

    FileCallback(ActionDispatcher disp, Button anchorBtn) {
        owner = disp;
        item = anchorBtn;
    }

    @Override
    public final void onEvent(int cmdId, Object src, Object data) {
        File target = (File) src;
        int code = cmdId;
        if (code >= 0) {
            owner.fileOps.saveTo(target, item);
        }
    }
}
