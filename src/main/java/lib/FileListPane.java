/*
 * Fills a tab group with four tabs titled from string table entries 6, 10, 9 and 7, then hands the
 * tabs to the given host view through collectTabsInto.
 */
package lib;

public final class FileListPane extends TabGroup
 {

    public final BrowserTab getFolderList()
     {
        return (BrowserTab) getChild(0);
    }

    public final MainMenu getThumbnailView()
     {
        return (MainMenu) getChild(3);
    }

    public FileListPane(WorkspaceView r, StringTable table, ActionDispatcher l)
     {
        StringTable v = table;

        WorkspaceView host = r;

        addTab(v.getString(6, null), new BrowserTab(v, l));
        addTab(v.getString(10, null), new EditorSettings(v));
        addTab(v.getString(9, null), new MainMenu(v));
        addTab(v.getString(7, null), new MainMenu(v, l));
        collectTabsInto(host);
    }

}
