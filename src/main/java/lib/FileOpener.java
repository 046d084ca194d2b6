/*
 * Loads file names passed in at launch into the workspace's file browser and starts the status
 * panel's job queue. When onBoundsChanged is called with k of 0, it starts run on a new thread if
 * names were given, or fires the folder button if the array is empty, and then starts a JobRunner
 * and the queue. run adds each name to the browser's FileQueue, refreshes it once and drops the
 * array. supportsFlags turns fmt 'S' into a fire of the node view's play button.
 */
package lib;

import java.io.File;

public final class FileOpener extends FocusContainer implements Runnable
 {
    private String[] files;

    @Override
    public final boolean supportsFlags(int fmt, boolean down, boolean repeat)
     {

        // Only fmt 'S' with both down and repeat true is handled here; every other call goes to
        // the superclass.
        if ((down) && (repeat))
         {
            switch (fmt)
             {
              case 'S':
                getPlayerPane().getWorkspace().getEditorPane()
                    .getFileView().getBrowserList().getFolderList()
                    .getNodeView().getPlayButton().fire(0, -1, -1);

                return true;
            }
        }
        return super.supportsFlags(fmt, down, repeat);
    }

    private PlayerPane getPlayerPane()
     {
        return (PlayerPane) getChild(0);
    }

    public FileOpener(String[] names)
     {
        files = names;
    }

    @Override
    public final void run()
     {
        try
         {
            // Names ending in .v2mx skip the file check on the preview track's dispatcher.
            if (!this.files[0].endsWith(".v2mx"))
             {
                EditorPane editorPane = getPlayerPane().getWorkspace()
                    .getEditorPane();

                editorPane.getPreviewView().getTrack().dispatcher.fileOps.ensureFileExists();
            }

            FileQueue fileList = getPlayerPane()
                .getWorkspace().getEditorPane().getFileView()
                .getBrowserList().getFolderList().getBrowser();
            String[] names = this.files;
            int n = names.length;

            for (int i = 0; i < n; i++)
             {
                String name = names[i];

                // Each file is added relative to the queue's currentItem; the list is refreshed
                // once after the loop rather than per file.
                fileList.addFile(new File(name), fileList.currentItem, false, 2);
            }

            fileList.refresh();

            this.files = null;
        }
        catch (Exception ex)
         {
            ViewHelper.getRootWindow(this).reportError(ex);
        }
    }

    @Override
    public final void onBoundsChanged(int flags, int Y, int k, int y)
     {

        super.onBoundsChanged(flags, Y, k, y);

        if (k != 0)
         {
            return;
        }
        try
         {
            BrowserTab browserTab = getPlayerPane().getWorkspace().getEditorPane()
                .getFileView().getBrowserList().getFolderList();

            // run is only started for a non-empty array, so its read of files[0] always finds an
            // element.
            if (this.files.length > 0)
             {
                new Thread(this).start();
            }
            else
             {
                this.files = null;
                browserTab.getNodeView().getFolderButton().fire(0, -1, -1);
            }
            JobQueue job = getPlayerPane().getWorkspace().getStatusPanel().controller;
            GameCanvas canvas = ViewHelper.getRootWindow(this);
            PlayerRoot trackView;
            (trackView = ((WorkspaceView) job.host.parent).getPanelOne().getTrackView())
                .getLayout().getStatsView();
            trackView.getPlayerView().createLayout();
            new JobRunner(job, canvas).start();
            job.start(-1, true);
        }
        catch (Exception ex)
         {
            Log.log((byte) 4, ex);
        }
    }

}
