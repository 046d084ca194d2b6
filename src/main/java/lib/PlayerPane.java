/*
 * Holds a main WorkspaceView as its last child; getActiveView returns a BrowserPane at index 0
 * when there are two children, else the one reached through the workspace's EditorPane.
 */
package lib;

public final class PlayerPane extends FocusContainer
 {

    public final BrowserPane getActiveView()
     {

        int n = childCount();

        if (n == 2)
         {
            return (BrowserPane) getChild(0);
        }
        return getWorkspace().getEditorPane().getFileView();
    }

    public final WorkspaceView getWorkspace()
     {
        return (WorkspaceView) getChild(childCount() - 1);
    }

    public PlayerPane(StringTable table, ActionDispatcher host)
     {
        this.layout = new AlignRule((byte) 1);

        WorkspaceView v = new WorkspaceView(table, host);
        v.setPreferredSize(-100, -100, false);
        add(v, -1);
    }

}
