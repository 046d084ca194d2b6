package lib;

import java.io.File;

/** Receives the save dialogue result and saves the project to the chosen file. */
final class ShareFileCallback implements EventListener {

    private ActionDispatcher owner;

    ShareFileCallback(ActionDispatcher disp) {
        owner = disp;
    }

    @Override
    public final void onEvent(int cmdId, Object src, Object data) {
        File target;
        if ((target = (File) src) != null) {
            owner.fileOps.save(target, true, owner.session.getWorkspace()
                    .getEditorPane().getPreviewView().getTrack());
        }
    }
}
