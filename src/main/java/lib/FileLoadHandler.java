/*
 * Routes a file-chosen event to the ProjectFile, with the File as the event object and the
 * MediaTrack as aux; a null file builds the start page from the track cast to BaseWidget instead
 * of opening anything.
 */
package lib;

import java.io.File;

final class FileLoadHandler implements EventListener
{
    private ProjectFile owner;

    FileLoadHandler(ProjectFile owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onEvent(int eventCode, Object object, Object aux)
    {
        File file = (File) object;
        MediaTrack track = (MediaTrack) aux;

        if (file == null) {
            owner.buildStartPage((BaseWidget) track);
            return;
        }

        owner.open(file, track);
    }
}
