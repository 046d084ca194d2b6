/*
 * Pairs an empty flex-layout WorkspaceView with a FileListPane that is handed that view, adding
 * the view first so the list ends up as child 1.
 */
package lib;

public final class BrowserPane extends FocusContainer
 {

    public final FileListPane getBrowserList()
     {
        return (FileListPane) getChild(1);
    }

    public BrowserPane(StringTable table, ActionDispatcher l)
     {
        this.layout = new AlignRule((byte) 19);
        WorkspaceView r = new WorkspaceView();

        FileListPane list = new FileListPane(r, table, l);
        add(r, -1);
        add(list, -1);
    }

}
