/*
 * Builds scrollable menu panels from localized strings. The one-argument constructor adds only a
 * hidden label. The listener constructor stacks section labels, image buttons, a language
 * selector, a style selector and a version label, wiring each control to the listener. Each button
 * is given a pair of string keys, and each selector reports with its label key, 6036 or 422.
 * getCloudDownloadItem finds the download button again by the key it was added with.
 */
package lib;

import java.io.File;

public final class MainMenu extends ScrollContainer2 {
    public MainMenu(StringTable s) {
        layout = new FlexLayout((byte) 17);
        add(
            new TextLabel()
                .setAlignment(2)
                .setTextAndRefresh(s.getString(1212, null), true, true)
                .setVisibleAndRefresh(false, false, false), -1);
    }

    public MainMenu(StringTable s, EventListener l) {
        layout = new FlexLayout((byte) 17);
        add(
            new TextLabel()
                .setTextAndRefresh(s.getString(427, null), true, true), -1);
        // Each call passes a pair of string keys; 413 is the key getCloudDownloadItem later looks
        // up.
        FontLoader.addButton(l, s, "copy.png", this, 423, 424);
        FontLoader.addButton(l, s, "cloud-dl.png", this, 413, 414);
        FontLoader.addButton(l, s, "cloud-ul.png", this, 415, 416);
        FontLoader.addButton(l, s, "box.png", this, 417, 418);

        add(
            new TextLabel()
                .setTextAndRefresh(s.getString(425, null), true, true), -1);
        FontLoader.addButton(l, s, "restart.png", this, 428, 429);

        add(
            new TextLabel()
                .setTextAndRefresh(s.getString(6036, null), true, true), -1);
        {
            final ValuedSelect lcSelect = new ValuedSelect();
            // The language choices are the files in the folder that holds text file "1", each
            // named by its base name.
            final File def = FontLoader.getTextFile("1");
            final File[] list = def.getParentFile().listFiles();
            // sorted is the same array as list, so the loop sees the order the sort call leaves in
            // list.
            final File[] sorted = list;
            QuickSorter.sort(list, list.length, new FileSelector());
            for (final File f : sorted)
                lcSelect.addItem(FileUtils.getBaseName(f.getName()), null);
            // The stored language setting passes through localeOrDefault before it picks the
            // entry.
            lcSelect.setSelectedName(FontLoader.localeOrDefault((String)ConfigStore.getOrDefault("app", "language", null)));
            lcSelect.setToolTip(s.getString(6036, null));
            lcSelect.setListener(l, Integer.valueOf(6036));
            add(lcSelect, -1);
        }

        add(
            new TextLabel()
                .setTextAndRefresh(s.getString(421, null), true, true), -1);
        {
            final ValuedSelect styleSelect = new ValuedSelect();
            styleSelect.setToolTip(s.getString(422, null));
            final String author = s.getString(1206, null);
            // The saved style names a theme file relative to the config directory; when that file
            // exists, every .json file beside it becomes a choice.
            JsonObject style = (JsonObject)ConfigStore.load(BaseWidget.class, "melib", "style",
                                                JsonObject.class, null, true, false);
            boolean defaultLoaded = true;
            if (null != style) {
                final String file = (String)style.getOrDefault("file", null);
                if (null != file) {
                    final File theme = new File(ConfigStore.getDirectory(), FileUtils.toPlatformSeparators(file));
                    if (theme.exists()) {
                        defaultLoaded = false;
                        for (final File f : theme.getParentFile().listFiles()) {
                            if (f.getName().endsWith(".json")) {
                                styleSelect.addItem(FileUtils.getBaseName(f.getName()), author +
                                                    " " + (String)(new FileJsonObject(f)).getOrDefault("author", "unknown"));
                            }
                        }
                        styleSelect.setSelectedName(FileUtils.getBaseName(theme.getName()));
                    }
                }
            }
            // When there is no saved style, no file entry, or the named file is missing, the only
            // choice is "default".
            if (defaultLoaded) {
                styleSelect.addItem("default", null);
            }
            styleSelect.setListener(l, Integer.valueOf(422));
            add(styleSelect, -1);
        }

        add(
            new TextLabel()
                .setTextAndRefresh(s.getString(426, null), true, true), -1);

        FontLoader.addButton(l, s, "home.png", this, 411, 412);

        /* version label */
        add(
            new TextLabel()
                .setTextAndRefresh("v" + AppSupport.getVersionMajor() +
                                   "." + AppSupport.getVersionCode() +
                                   "-" + s.getString(AppSupport.getMinVersion(), null),
                                   true, true), -1);
    }

    /**
     * Returns the child at the index FontLoader reports for key 413, the cloud download button.
     */
    public final ImageButton getCloudDownloadItem() { return (ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(413))); }
}

/* eof */
