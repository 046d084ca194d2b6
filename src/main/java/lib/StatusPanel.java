package lib;

import java.util.Iterator;

public final class StatusPanel extends FocusContainer
 {
    public final JobQueue controller;

    public final AudioList getAudioList()
     {
        return (AudioList) getChild(1);
    }

    public final IconButton getMenuButton()
     {
        return (IconButton) getChild(3);
    }

    public StatusPanel(StringTable table, ActionDispatcher l)
     {
        this.layout = new FlexLayout((byte) 1);

        add(new TextLabel().setTextAndRefresh(table.getString(3, null), true, true), -1);

        AudioList audio = new AudioList();
        TextSelector entries = AudioSink.registeredNames();

        ((ButtonWidget) audio).tag = entries;

        StringTable v = table;

        for (Iterator iterator = entries.elements().iterator(); iterator.hasNext(); )
         {
            IconPainter info = (SinkInfo) iterator.next();

            audio.addItem(info.name,
                new StringBuilder(String.valueOf(info.path)).append("\nmax ")
                .append(info.typeId < 0 ? "any" : (Object) Integer.valueOf(info.typeId)).append(" Hz ").
                append(info.rank).
                append(" bits ").append(info.level).append(" channels\n").
                append(v.getString(1000013, null)).toString());
        }
        add(audio, -1);
        FontLoader.createButton(l, table, "connect.png",
            this, new int[]{1001, 1010}).
            setTextAndRefresh("(0)", true, true);

        FontLoader.createButton(l, table, "clock.png",
            this, new int[]{1002, 1020}).
            setTextAndRefresh("(0)", true, true);

        FontLoader.createButton(null, table, "cross.png", this,
            new int[]{12}).bindAction(l, Integer.valueOf(12));
        this.controller = new JobQueue(l, this);

        this.controller.configure(2, true);
    }

}
