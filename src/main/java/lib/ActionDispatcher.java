/*
 * Routes button and menu events to workspace actions, keyed by the Integer carried as event data.
 * A command above 10000000 opens a property popup for the effect tagged on the clicked button.
 * That popup's buttons send -55, -54, -53 or -51 back into onEvent, which edits the current
 * layer's effects, closes the popup and notifies playback. Other codes browse, save, import,
 * reload, write settings into a JSON config file or send a server request. Unknown codes throw.
 * The four fields are set once in the constructor and shared by every branch.
 */
package lib;

import java.io.File;

/**
 * Top-level dispatcher for menu and button actions within the workspace.
 */
public final class ActionDispatcher implements EventListener {

    /**
     * Every branch reaches the workspace through this pane. It is assigned last, so it is still
     * null while ProjectFile's constructor receives this dispatcher.
     */
    public final PlayerPane session;
    public final SeekBarView listPanel;
    /**
     * Supplies captions and exception messages looked up by numeric key. It is assigned first
     * because PlayerPane is built from the same table.
     */
    public final StringTable resources;
    public final ProjectFile fileOps;

    public ActionDispatcher(StringTable table) {
        resources = table;
        fileOps = new ProjectFile(this);
        listPanel = new SeekBarView();
        session = new PlayerPane(table, this);
    }

    /**
     * Treats the second child of the layer's track header as a lock toggle. When it is enabled,
     * this throws with message 1000004; otherwise it returns false. Callers ignore the return
     * value and rely only on the exception to abort.
     */
    private boolean ensureNotLocked(Layer layer) {
        Toggleable gate = (Toggleable) layer.container.trackView.getHeader().getChild(1);
        if (gate.isEnabled()) {
            throw new UnsupportedOperationException(resources.getString(1000004, null));
        }
        return false;
    }

    @Override
    public final void onEvent(int cmdId, Object src, Object data) {
        // The source must be a Button and the data a non-null Integer; anything else fails here or
        // at the unboxing below.
        Button button = (Button) src;
        Integer command = (Integer) data;
        if (command.intValue() < 0) {
            // Codes from -49 downward belong to the effect property popup built in the branch for
            // commands above 10000000.
            if (command.intValue() <= -49) {
                Integer action = command;
                Layer layer = (Layer) session.getWorkspace().getPanelOne().getTrackView()
                        .getPlayerView().currentFile;
                // -51 only dismisses the popup, so it skips the lock check and still works on a
                // locked layer.
                if (action.intValue() != -51) {
                    ensureNotLocked(layer);
                }
                // Walk up to the popup menu that holds the effect's property grid.
                Container parent = ViewHelper.getAncestor(button, 1);
                while (!(parent instanceof PopupMenu)) {
                    parent = ViewHelper.getAncestor(parent, 1);
                }
                PopupMenu menu = (PopupMenu) parent;
                GridLayout grid = null;
                // Uses the popup's own layout if it is a grid; otherwise scans children from last
                // to first for a Container laid out as a grid. If no child qualifies, grid stays
                // null.
                findGrid: {
                    if (!(menu.layout instanceof GridLayout)) {
                        int idx = menu.childCount();
                        Container candidate;
                        do {
                            if (--idx < 0) {
                                break findGrid;
                            }
                        } while (!(menu.getChild(idx) instanceof Container)
                                || !((candidate = (Container) menu.getChild(idx)).layout instanceof GridLayout));
                        grid = (GridLayout) candidate.layout;
                    } else {
                        grid = (GridLayout) menu.layout;
                    }
                }
                // The row whose first cell carries command -54 holds the edited effect.
                int triggerRow = -1;
                // Scans rows bottom-up for a column-0 button with command -54. In the popup built
                // below, that is the last row: the -54 button in column 0 and the -51 button,
                // tagged with the effect, in column 1.
                for (int row = grid.getRowCount() - 1; row >= 0; row--) {
                    Object rowCommand = ((Button) grid.getItem(0, row)).command;
                    if (rowCommand instanceof Number && ((Number) rowCommand).intValue() == -54) {
                        triggerRow = row;
                        break;
                    }
                }
                Button triggerBtn = (TextButton) grid.getItem(0, triggerRow);
                Effect effect = (Effect) ((Button) grid.getItem(1, triggerRow)).tag;
                // The -54 button is tagged with the parent of the button that opened the popup.
                // When that parent is itself a popup, the effect came from the add-effect menu
                // rather than from the layer's panel.
                boolean hasPopup = triggerBtn.tag instanceof PopupMenu;
                // Except on cancel, an enclosing popup is closed first so that only this property
                // popup remains.
                if (action.intValue() != -51 && hasPopup) {
                    ((PopupMenu) triggerBtn.tag).close2(false);
                }
                try {
                    switch (action) {
                        // Swaps the effect with its predecessor in layer.children, moving it one
                        // place earlier. Example: [A, B, C] with C at index 2 becomes [A, C, B].
                        // At index 0, or when the effect is absent (-1), nothing moves, but the
                        // panel is still laid out again.
                        case -55:
                            {
                                int index;
                                if ((index = layer.children.indexOf(effect)) > 0) {
                                    layer.children.set(index, (Effect) layer.children.get(index - 1));
                                    layer.children.set(index - 1, effect);
                                }
                                session.getWorkspace().getPanelOne().getAddPanel().layoutItems(layer);
                                break;
                            }
                        case -54:
                            {
                                // Takes the popup's own grid directly, without the search above.
                                // The last DividerLine found in column 0 marks the time section,
                                // and the two rows below it hold the start and end TimeEditors in
                                // column 1.
                                GridLayout fields = (GridLayout) menu.layout;
                                int row = fields.getRowCount();
                                while (--row >= 0) {
                                    if (fields.getItem(0, row) instanceof DividerLine) {
                                        effect.startFrame = ((TimeEditor) fields.getItem(1, row + 1)).parseTime();
                                        effect.endFrame = ((TimeEditor) fields.getItem(1, row + 2)).parseTime();
                                        // Child removal starts at twice the divider row. Example:
                                        // a divider at row 3 gives index 6; with 10 children,
                                        // removeAt(6) runs four times, and each removal shifts the
                                        // next child into index 6.
                                        int removeFrom = row << 1;
                                        int children = menu.childCount() - removeFrom;
                                        while (--children >= 0) {
                                            // A failed removal is logged at level 6 and the loop
                                            // continues, so the iteration count stays fixed.
                                            try {
                                                menu.removeAt(removeFrom);
                                            } catch (Exception ex) {
                                                Log.log((byte) 6, ex);
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Values are applied only after the divider and time rows have
                                // been taken out of the popup.
                                effect.applyValues(menu, layer, this, false);
                                if (effect.buffer != null) {
                                    effect.buffer.flush();
                                    effect.buffer = null;
                                }
                                effect.restoreImage(this);
                                ProjectFile.markDirty();
                                // An effect opened from another popup is added to the layer here.
                                // The action is rewritten to -52 so that handleAction,
                                // layer.onEvent and playback receive -52 instead of -54.
                                if (hasPopup) {
                                    layer.addEffect(effect, this);
                                    action = -52;
                                    session.getWorkspace().getPanelOne().getAddPanel().layoutItems(layer);
                                    break;
                                }
                                // For an effect already on the layer, refreshes the tooltip of
                                // every add-panel button tagged with this effect. The scan assumes
                                // every child of that panel is a Button.
                                ChannelAddPanel detailPanel = session.getWorkspace().getPanelOne()
                                        .getAddPanel();
                                int idx2 = detailPanel.childCount();
                                while (--idx2 >= 0) {
                                    Button item = (Button) detailPanel.getChild(idx2);
                                    if (effect == item.tag) {
                                        item.setToolTip(effect.describe(layer, detailPanel.manager, new CharBuffer()));
                                    }
                                }
                                break;
                            }
                        case -53:
                            layer.addItem(effect);
                            session.getWorkspace().getPanelOne().getAddPanel().layoutItems(layer);
                            ProjectFile.markDirty();
                            break;
                        // Returns without notifying the effect, the layer or playback; the finally
                        // block still closes the popup.
                        case -51:
                            return;
                        // -49, -50, -52 and any lower unlisted code throw here. The popup is still
                        // closed by the finally block.
                        default:
                            throw new IllegalArgumentException(String.valueOf(action));
                    }
                    // The effect and the layer are told about the action after the switch, so a
                    // rewritten -52 is what they see.
                    effect.handleAction(action.intValue(), menu, this);
                    layer.onEvent(action.intValue(), effect);
                    TimelineView2 timelineParent = (TimelineView2) session.getWorkspace().getPanelOne()
                            .scrollBar.getPlayerView().currentFile;
                    ItemController controller = timelineParent.controller;
                    // Each of the listed codes is forwarded to playback, but only when a playback
                    // object exists.
                    switch (action.intValue()) {
                        case -55:
                        case -54:
                        case -53:
                        case -52:
                            if (controller.playback != null) {
                                controller.playback.processEvent(layer, effect);
                            }
                            break;
                        default:
                            break;
                    }
                } finally {
                    // Closes the property popup whether the action completed, returned early or
                    // threw.
                    menu.close2(true);
                }
                return;
            }
            // Negative codes from -1 to -48 reach this point; only -17 is handled, by detaching
            // the preview track.
            switch (command) {
                case -17:
                    session.getWorkspace().getEditorPane().getPreviewView().getTrack().detach();
                    return;
                default:
                    throw new UnsupportedOperationException(String.valueOf(command));
            }
        }
        // Codes 0 to 199 cover rulers, the start page, opening, saving and browser actions.
        if (command.intValue() < 200) {
            switch (command) {
                case 12:
                    {
                        ScreenRuler strip = new ScreenRuler();
                        // The ruler is added to the button's top container at position -1 before
                        // it is refreshed.
                        ViewHelper.getTopContainer(button).add(strip, -1);
                        strip.refresh2();
                        return;
                    }
                case 101:
                    fileOps.buildStartPage(button);
                    return;
                case 103:
                    {
                        // Opens a browser filtered to .v2mx files, titled with the button's
                        // caption. FileCallback receives this dispatcher and the button.
                        String text = FontLoader.getCaption(button);
                        ViewHelper.getRootWindow(button).browse(null, null, text, 0,
                                new FileSelector(3, true, ".v2mx"), new FileCallback(this, button),
                                session.getWorkspace().getEditorPane().getPreviewView().getTrack());
                        return;
                    }
                case 105:
                    fileOps.save(fileOps.projectFile, false,
                            session.getWorkspace().getEditorPane().getPreviewView().getTrack());
                    return;
                case 107:
                    session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser()
                            .showMessage((TextLabel) button);
                    return;
                case 109:
                    session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser()
                            .removeEntry(button);
                    return;
                case 111:
                    {
                        EditorPane markerBar;
                        FileBrowser fileBrowser;
                        Button selected;
                        // Import needs a current item in the file browser, otherwise it throws
                        // with message 1000001. That item's Integer command is passed to
                        // importFile together with the browser's current file.
                        if ((selected = (fileBrowser = (markerBar = session.getWorkspace().getEditorPane())
                                .getFileView().getBrowserList().getFolderList().getBrowser()).currentItem) == null) {
                            throw new UnsupportedOperationException(resources.getString(1000001, null));
                        }
                        File selectedFile = fileBrowser.currentFile();
                        markerBar.getPreviewView().getTrack().importFile(selectedFile,
                                ((Integer) selected.command).intValue(), (TextLabel) button);
                        return;
                    }
                default:
                    throw new UnsupportedOperationException(String.valueOf(command));
            }
        }
        // Builds the property popup for the effect tagged on the button. addFullProperties fills
        // the first rows; each button row is started by setItem at getRowCount() in column 0 and
        // finished at getRowCount()-1 in column 1.
        if (command.intValue() > 10000000) {
            Layer layer = (Layer) session.getWorkspace().getPanelOne().getTrackView()
                    .getPlayerView().currentFile;
            Effect fx = (Effect) button.tag;
            DeferredTask deferred = new DeferredTask(this, fx);
            GridLayout gl = new GridLayout();
            deferred.layout = gl;
            fx.addFullProperties(resources, deferred, gl, layer, this);
            int closeCode = -49;
            // For a button inside ChannelAddPanel, an extra row with -55 and -53 is added, and the
            // code later passed to handleAction becomes -50 instead of -49. Example: with
            // properties in rows 0 to 4, row 5 gets -55/-53 and row 6 gets -54/-51.
            if (ViewHelper.getParentOf(button) instanceof ChannelAddPanel) {
                TextButton addCtrl = new TextButton();
                ((Button) addCtrl).tag = fx;
                addCtrl.setTextAndRefresh(resources.getString(1210, null), true, true);
                addCtrl.setListener(this, Integer.valueOf(-55));
                deferred.add(gl.setItem(0, gl.getRowCount(), addCtrl), -1);
                TextButton toggleCtrl = new TextButton();
                ((Button) toggleCtrl).tag = ViewHelper.getParentOf(button);
                toggleCtrl.setVisibleAndRefresh(fx.isVisible(), false, false);
                toggleCtrl.setTextAndRefresh(resources.getString(1214, null), true, true);
                toggleCtrl.setListener(this, Integer.valueOf(-53));
                deferred.add(gl.setItem(1, gl.getRowCount() - 1, toggleCtrl), -1);
                closeCode = -50;
            }
            // The -54/-51 row is always added last, which the bottom-up search for -54 relies on.
            TextButton duplicateCtrl = new TextButton();
            ((Button) duplicateCtrl).tag = ViewHelper.getParentOf(button);
            duplicateCtrl.setTextAndRefresh(resources.getString(1203, null), true, true);
            duplicateCtrl.setListener(this, Integer.valueOf(-54));
            deferred.add(gl.setItem(0, gl.getRowCount(), duplicateCtrl), -1);
            TextButton cancelCtrl = new TextButton();
            ((Button) cancelCtrl).tag = fx;
            cancelCtrl.setTextAndRefresh(resources.getString(1204, null), true, true);
            cancelCtrl.setListener(this, Integer.valueOf(-51));
            deferred.add(gl.setItem(1, gl.getRowCount() - 1, cancelCtrl), -1);
            deferred.showAt(button, 0, 1, false);
            // The effect is told the popup has opened only after showAt, with -50 or -49 depending
            // on where the button sits.
            fx.handleAction(closeCode, deferred, this);
            return;
        }
        switch (command) {
            // Exactly 10000000 opens the add-effect menu, after the lock check. If no items were
            // added, it throws with message 1224 and message 1000002 joined by a space.
            case 10000000:
                {
                    Layer layer = (Layer) session.getWorkspace().getPanelOne().getTrackView()
                            .getPlayerView().currentFile;
                    ensureNotLocked(layer);
                    PopupMenu menu = new PopupMenu();
                    Effect.addMenuItems(resources, menu, this, layer);
                    if (menu.childCount() == 0) {
                        throw new UnsupportedOperationException(
                                new StringBuilder(String.valueOf(resources.getString(1224, null))).append(" ")
                                        .append(resources.getString(1000002, null)).toString());
                    }
                    menu.showAt(button, 0, 1, true);
                    return;
                }
            case 315:
            case 316:
            case 317:
                // Codes 315 to 317 are forwarded unchanged to the overlay's last view, with no
                // layer.
                session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView()
                        .dispatch(command.intValue(), (Layer) null, button);
                return;
            case 411:
                {
                    // The query is the server URL followed by "/?type=", the minimum version, then
                    // "&ver=" with the major version and version code joined by a dot.
                    String url = new StringBuilder(String.valueOf(AppSupport.getServerUrl()))
                            .append("/?type=")
                            .append(AppSupport.getMinVersion())
                            .append("&ver=")
                            .append(AppSupport.getVersionMajor())
                            .append(".")
                            .append(AppSupport.getVersionCode())
                            .toString();
                    ViewHelper.getRootWindow(button).request(1, url);
                    return;
                }
            // These codes are accepted and do nothing, so they do not reach the throwing default.
            case 413:
                return;
            case 1001:
                return;
            case 415:
                return;
            case 417:
                return;
            // Stores the chosen style in libjp.json under the config directory. In the "melib"
            // object, "style"."file" becomes "style/" plus the file name plus ".json"; for a name
            // "dark" that is "style/dark.json". "icon_name" is set only when a file with the same
            // name exists two directories above the style file.
            case 422:
                {
                    File themeIcon = FontLoader.getStyleFile(((TextLabel) button).describe());
                    File cfgFile = new File(ConfigStore.getDirectory(), "libjp.json");
                    FileJsonObject doc;
                    JsonObject element = (JsonObject) (doc = new FileJsonObject(new FlexMap(4), cfgFile))
                            .getTyped("melib", JsonObject.class);
                    if (new File(themeIcon.getParentFile().getParentFile(), themeIcon.getName()).exists()) {
                        element.set("icon_name", themeIcon.getName());
                    }
                    ((JsonObject) element.getTyped("style", JsonObject.class))
                            .set("file", new StringBuilder("style/").append(themeIcon.getName())
                                    .append(".json").toString());
                    // Nothing is written to disk until save(1) runs.
                    doc.save(1);
                    return;
                }
            case 423:
                // The share browser starts at the current project's folder and name, uses mode 1
                // and the .v2mx filter, and takes its title from the string keyed by this
                // command's own value.
                ViewHelper.getRootWindow(button).browse(fileOps.projectFile.getParent(),
                        fileOps.projectFile.getName(), resources.getString(command.intValue(), null), 1,
                        new FileSelector(3, true, ".v2mx"), new ShareFileCallback(this), button);
                return;
            case 428:
                fileOps.reload(session.getWorkspace().getEditorPane().getPreviewView().getTrack());
                return;
            case 1002:
                session.getWorkspace().getStatusPanel().controller.showJobs(button);
                return;
            case 6036:
                {
                    // Stores the base name of the chosen file under "app"."language" in the same
                    // libjp.json file.
                    File langIcon = FontLoader.getStyleFile(((TextLabel) button).describe());
                    File cfgFile = new File(ConfigStore.getDirectory(), "libjp.json");
                    FileJsonObject doc;
                    ((JsonObject) (doc = new FileJsonObject(new FlexMap(4), cfgFile))
                            .getTyped("app", JsonObject.class))
                            .set("language", FileUtils.getBaseName(langIcon.getName()));
                    doc.save(1);
                    return;
                }
            // Any other code at or above 200 and not above 10000000 throws with the code as its
            // message.
            default:
                throw new UnsupportedOperationException(String.valueOf(command));
        }
    }
}
