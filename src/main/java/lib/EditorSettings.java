/*
 * Builds a scrollable container holding one hidden label that shows string 1212, then reads the
 * undo history size setting, falling back to 10.
 */
package lib;

public final class EditorSettings extends ScrollContainer2 {
    public EditorSettings(StringTable s) {
        layout = new FlexLayout((byte) 17);
        add(
            new TextLabel()
                .setAlignment(2)
                .setTextAndRefresh(s.getString(1212, null), true, true)
                .setVisibleAndRefresh(false, false, false), -1);
        final FlexMap extraMap = new FlexMap(5, ((Integer)ConfigStore.getOrDefault("app", "undo_history_size", Integer.valueOf(10))).intValue());
    }
}

/* eof */
