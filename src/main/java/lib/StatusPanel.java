/*
 * Builds a status bar of a caption, an audio output selector, connect and clock buttons labelled
 * with counts, and a cross button, then creates the JobQueue with this panel and starts it.
 */
package lib;

import java.util.Iterator;

public final class StatusPanel extends FocusContainer
 {
    public final JobQueue controller;

    public final ValuedSelect getAudioList()
     {
        return (ValuedSelect) getChild(1);
    }

    public final ImageButton getMenuButton()
     {
        return (ImageButton) getChild(3);
    }

    public StatusPanel(StringTable table, ActionDispatcher l)
     {
        this.layout = new FlexLayout((byte) 1);

        add(new TextLabel().setTextAndRefresh(table.getString(3, null), true, true), -1);

        ValuedSelect audio = new ValuedSelect();
        Deque2 entries = AudioSink.registeredNames();

        ((Button) audio).tag = entries;

        StringTable v = table;

        for (Iterator iterator = entries.elements().iterator(); iterator.hasNext(); )
         {
            NamedItem info = (NamedItem) iterator.next();

            // Each entry's text is its path followed by a limits line; for path /dev/a, typeId
            // 48000, rank 16 and level 2 it reads "/dev/a\nmax 48000 Hz 16 bits 2 channels\n" plus
            // string 1000013, and a negative typeId prints any.
            audio.addItem(info.name,
                new StringBuilder(String.valueOf(info.path)).append("\nmax ")
                .append(info.typeId < 0 ? "any" : (Object) Integer.valueOf(info.typeId)).append(" Hz ").
                append(info.rank).
                append(" bits ").append(info.level).append(" channels\n").
                append(v.getString(1000013, null)).toString());
        }
        add(audio, -1);
        FontLoader.addButton(l, table, "connect.png",
            this, new int[]{1001, 1010}).
            setTextAndRefresh("(0)", true, true);

        FontLoader.addButton(l, table, "clock.png",
            this, new int[]{1002, 1020}).
            setTextAndRefresh("(0)", true, true);

        FontLoader.addButton(null, table, "cross.png", this,
            new int[]{12}).setListener(l, Integer.valueOf(12));
        // The controller is created only after every child has been added, so the JobQueue
        // receives the finished panel.
        this.controller = new JobQueue(l, this);

        this.controller.start(2, true);
    }

}
