/*
 * Stacks a BrowserPane, a TimelineView preview and a two-bar VolumeSlider. The preview and slider
 * are read from the end of the child list, so their getters work whether or not the BrowserPane is
 * still at index 0.
 */
package lib;

public final class EditorPane extends FocusContainer
 {

    public final BrowserPane getFileView()
     {

        int n = childCount();

        // Three children means the BrowserPane is still here; otherwise the lookup climbs through
        // the parent WorkspaceView to the enclosing PlayerPane.
        if (n == 3)
         {
            return (BrowserPane) getChild(0);
        }
        return ((PlayerPane) ((WorkspaceView) this.parent).parent).getActiveView();
    }

    public final TimelineView getPreviewView()
     {
        return (TimelineView) getChild(childCount() - 2);
    }

    public final VolumeSlider getTimeline()
     {
        return (VolumeSlider) getChild(childCount() - 1);
    }

    public EditorPane(StringTable table, ActionDispatcher l)
     {
        this.layout = new AlignRule((byte) 1);
        add(new BrowserPane(table, l), -1);

        TimelineView preview;
        (preview = new TimelineView(table, l)).setPreferredSize(-100, -100, true);
        add(preview, -1);

        VolumeSlider slider;
        (slider = new VolumeSlider("LRCBlr")).setMaxLevel(32767L);
        slider.setBarCount(2);
        add(slider, -1);
    }

}
