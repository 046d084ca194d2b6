/*
 * Builds a tab with a FileBrowser as child 0 above a button-bar WorkspaceView as child 1, and
 * gives the browser the bar's button registered under id 107.
 */
package lib;

public final class BrowserTab extends FocusContainer
 {

    public final FileBrowser getBrowser()
     {
        return (FileBrowser) getChild(0);
    }

    public final WorkspaceView getNodeView()
     {
        return (WorkspaceView) getChild(1);
    }

    public BrowserTab(StringTable table, ActionDispatcher l)
     {
        this.layout = new AlignRule((byte) 16);

        // The cast to EventListener selects the button-bar constructor rather than the
        // main-workspace one.
        WorkspaceView view = new WorkspaceView(table, (EventListener) l);

        ImageButton plusButton = (ImageButton) view.getChild(FontLoader.indexOfChild(view, Integer.valueOf(107)));

        FileBrowser browser;
        (browser = new FileBrowser(table, l, plusButton)).setPreferredSize(-100, -100, true);
        add(browser, -1);
        add(view, -1);
    }

}
