/*
 * Builds a media file queue whose entries show image thumbnails, a still frame for videos, or the
 * file name for other files. Project files ending in .v2mx are sent to the project's open or save
 * operations and never become entries. Removal is refused while a layer of the preview track still
 * uses the file. createEntry records the last image, video or audio entry in currentItem, which
 * addFiles and getFileEntry then read. previewMs, read once from configuration, sets the seek step
 * used when searching a video for a thumbnail frame.
 */
package lib;

import java.io.File;

import org.bytedeco.ffmpeg.global.avformat;

public final class FileBrowser extends FileQueue
 {
    /**
     * Seek step handed to findFrame as its offset between attempts; taken from
     * app/video_preview_ms with a default of 10000.
     */
    private final int previewMs;
    private final ActionDispatcher project;
    /**
     * Null while no tooltip is shown; each gesture event replaces it with what showTooltip
     * returns.
     */
    private TextLabel tooltip = null;

    /** Creates the tooltip when missing and removes it again when {@code hide} is set. */
    public static TextLabel showTooltip(TextLabel tip, BaseWidget owner, String text, boolean hide, int x, int y)
     {
        // A new tip gets a border colour, and if its normal background counts as dark its base
        // colours are replaced before it is shown at x and y.
        if (tip == null)
         {
            (tip = new CheckTextBoxButton()).setCaption("ToolTip");
            tip.setTextAndRefresh(text, true, true);
            tip.style.setBorderAndColor(1, 1193046);
            if (ColorRange.isDark(tip.style.colorNormalBackground))
             {
                tip.style.setBaseColors(1193046, -2236963);
            }
            ViewHelper.showPopup(tip, owner, x, y);
        }
        // Called with a null tip and hide set, the tip is created, shown, hidden again and null is
        // returned.
        if (hide)
         {
            ViewHelper.hidePopup(tip, owner);
            tip = null;
        }
        return tip;
    }

    FileBrowser(StringTable table, ActionDispatcher l, ImageButton menu)
     {

        // The caption comes from the string table and six style icons are passed to the queue in
        // this order.
        super(table.getString(0x44d, null), menu,
            FontLoader.getStyleFile("picture.png"),
            FontLoader.getStyleFile("film.png"),
            FontLoader.getStyleFile("music.png"),
            FontLoader.getStyleFile("edit.png"),
            FontLoader.getStyleFile("puzzle.png"),
            FontLoader.getStyleFile("file.png"));
        // The cast assumes the stored value is an Integer; any other type throws
        // ClassCastException.
        this.previewMs = ((Integer) ConfigStore.getOrDefault("app", "video_preview_ms", Integer.valueOf(10000))).intValue();

        this.project = l;
    }

    public final void showMessage(TextLabel z)
     {
        String str = FontLoader.getCaption(z);
        GameCanvas rootWindow = ViewHelper.getRootWindow(this);

        // FileQueueCallback routes the browse dialog's result back to this queue.
        rootWindow.browse(null, null, str, 16, null,
            new FileQueueCallback(this), z);
    }

    @Override
    public final synchronized boolean removeFile(File file, Button zRoot, boolean nofocus)
     {
        MediaTrack track = this.project.session.getWorkspace()
            .getEditorPane().getPreviewView().getTrack();
        // index starts at the layer count and is decremented before use, so with no layers the
        // loop ends at once with found null and the file is removed.
        int index = track.childCount();
        Layer found = null;

        // a file still used by one of the track's layers cannot be removed
        do
         {
            if (--index < 0)
                break;
            found = track.getItem(index).getBody().findClip(file);
        }
        while (found == null);
        if (found == null)
         {
            return super.removeFile(file, zRoot, nofocus);
        }
        StringTable table = track.dispatcher.resources;

        // Refusal is signalled by an exception rather than a false return, so callers must catch
        // it to show the message and the layer's type.
        throw new UnsupportedOperationException(table.getString(1000021, null) + "\n" + found.getTypeArgument());
    }

    private synchronized void refreshPreview(int cmd)
     {
        // createEntry passes its log value here, so entries built with log 1 never trigger a
        // preview.
        if (cmd == 1)
         {
            return;
        }
        EditorPane editorPane = this.project.session.getWorkspace().getEditorPane();

        // The preview button is fired only while the preview track holds nothing but a
        // placeholder.
        if (editorPane.getPreviewView().getTrack().isPlaceholderOnly())
         {
            editorPane.getFileView().getBrowserList().getFolderList()
                .getNodeView().getPreviewButton().fire(0, -1, -1);
        }
    }

    @Override
    public final boolean addFile(File file, Button editText, boolean unused, int direction)
     {
        if (file.getName().endsWith(".v2mx"))
         {
            // Direction 0 opens the project into the preview track; every other direction saves it
            // through editText.
            switch (direction)
             {
              case 0:
                EditorPane editorPane = this.project.session.getWorkspace().getEditorPane();
                TimelineView timelineView = editorPane.getPreviewView();

                this.project.fileOps.open(file, timelineView.getTrack());
                break;
              default:
                ProjectFile fileOps = this.project.fileOps;
                this.project.session.getWorkspace().getEditorPane().getPreviewView().getTrack();

                fileOps.saveTo(file, editText);
                break;
            }

            // Returning true here skips the superclass, so a project file is never added as an
            // entry.
            return true;
        }
        if (super.addFile(file, editText, unused, direction))
         {
            PlayerPane session;
            // After a successful add, the active view is re-inserted at index 0 whenever the
            // session does not have exactly two children.
            if (enabled && (session = this.project.session).childCount() != 2)
             {
                session.add(session.getActiveView(), 0);
                session.refresh();
            }
            return true;
        }
        return false;
    }

    public final synchronized void addFiles(ObjectList2 files, BaseWidget z)
     {
        MediaTrack track = this.project.session.getWorkspace().getEditorPane().getPreviewView().getTrack();

        EditorPane editorPane = this.project.session.getWorkspace().getEditorPane();

        int n = files.size();

        for (int i = 0; i < n; i++)
         {
            if (((File) files.get(i)).getName().endsWith(".v2mx"))
             {
                // A project file is saved when the track holds only a placeholder and opened into
                // the track otherwise.
                if (track.isPlaceholderOnly())
                 {
                    this.project.fileOps.saveTo((File) files.get(i), z);
                }
                else
                 {
                    this.project.fileOps.open((File) files.get(i), track);
                }
            }
            else
             {
                // Each other file is added with direction 0, and the node view's button tagged 111
                // is fired once the queue holds more than one child.
                addFile((File) files.get(i), this.currentItem, false, 0);
                WorkspaceView nodeView = editorPane.getFileView().getBrowserList().getFolderList().getNodeView();
                ImageButton button = (ImageButton) nodeView.getChild(FontLoader.indexOfChild(nodeView, Integer.valueOf(111)));

                if (childCount() > 1)
                 {
                    button.fire(0, -1, -1);
                }
            }
        }
        // The queue is refreshed once, after all files are handled.
        refresh();
    }

    /** Seeks forward in steps until a frame is found that is not almost black. */
    public static PictureLoader findFrame(FramePlayer player, long min, long off)
     {
        PictureLoader tex = null;
        // Bound for the seek position. Example with max 5000 and off 10000: min 0 seeks to 0, min
        // 10000 seeks to its half 5000, and min 20000 (half 10000) returns null.
        long max = player.convertTime(1000L);

        do
         {
            boolean isClr = false;

            if (min <= max)
             {
                player.seekToMillis(min);
                isClr = true;
            }
            else
             {
                long mid = min >> 1;

                if (mid <= max)
                 {
                    player.seekToMillis(mid);
                    isClr = true;
                }
            }
            if (!isClr)
             {
                return null;
            }

            // The texture is reused across attempts; every pixel is tested with thresholds 32 and
            // 255 per channel, and the first pixel that passes returns this frame.
            tex = player.fillTexture(tex, true);

            int[] arrn = tex.copyPixels(null, true);

            int i = arrn.length;

            do
             {
                if (--i < 0)
                 {
                    break;
                }
                if (ColorUtil.isInColorBox(arrn[i] >>> 16 & 255, arrn[i] >>> 8 & 255,
                    arrn[i] & 255, 32, 32, 32, 255, 255, 255, false))
                 {
                    return tex;
                }
            }
            while (true);

            min += off;
        }
        while (true);
    }

    public static QuadEntry findDefaultStream(Canvas2 source, int encoder, int decoder)
     {

        KeyValue max = null;

        ParallelArrayMap target = new ParallelArrayMap();

        // Codec entries are collected into target; only the first one is examined.
        AppSupport.loadCodec((CodecHost) source, false, encoder, decoder, target);

        if ((max = (KeyValue) target.valueAt(0)) == null)
         {
            return null;
        }

        ObjectList2 list = (ObjectList2) max.value;
        int n = list.size();

        // The first listed entry whose third value is true supplies the stream names; null is
        // returned when the first map value is null or no entry is flagged.
        for (int i = 0; i < n; i++)
         {
            if (((Boolean) ((QuadEntry) list.get(i)).third).booleanValue())
             {
                TripleEntry entry = (QuadEntry) list.get(i);
                return new QuadEntry((String) max.key, decoder, (String) entry.key, (String) entry.value);
            }
        }

        return null;
    }

    public final Picture getFileEntry(File file)
     {

        if (file == null)
         {
            return null;
        }

        // Children of the queue are searched first; currentItem is checked afterwards because it
        // may not be one of them.
        int index = this.indexOfFile(file);

        if (index >= 0)
         {

            return ((ImageLabel) getChild(index)).getImage();
        }

        if (file.equals(this.fileOf(this.currentItem)))
         {
            return ((ImageLabel) this.currentItem).getImage();
        }

        return null;
    }

    @Override
    public final Button createEntry(File file, Button zRoot, int log)
     {
        // Without a root button, the node view's button tagged 111 is used, and its font later
        // sizes the video thumbnail.
        if (zRoot == null)
         {
            WorkspaceView host = ((BrowserTab) this.parent).getNodeView();

            zRoot = (ImageButton) host.getChild(FontLoader.indexOfChild(host, Integer.valueOf(111)));
        }
        ImageLabel button = (ImageLabel) super.createEntry(file, zRoot, log);

        // An unreadable file with log 1 keeps the plain superclass entry, without preview or
        // currentItem change.
        if ((log == 1) && (!file.canRead()))
         {
            return button;
        }

        // The entry's command selects the kind: 2 image, 3 video, 4 audio only, anything else
        // plain text.
        int n = ((Integer) button.command).intValue();

        // probe unknown video files: 4 = audio only, 1 = no usable stream
        if (n == 3 && !FileSource.isSupported(file.getName()))
         {
            FormatProbe probe = new FormatProbe();
            probe.open(file.getPath());

            if (probe.findStream(0) < 0)
             {
                n = probe.findStream(1) < 0 ? 1 : 4;
            }
            avformat.avformat_close_input(probe.context);
        }

        switch (n)
         {
          case 2:
            button.alignment = 35;

            button.scaleType = 4;
            // GIF entries get listener action 3 in place of their existing action.
            if (StringUtils.equalsIgnoreCase("gif", FileUtils.getExtension(file.getName())))
             {
                Integer action = 3;
                button.setListener(button.listener, action);
            }
            button.setImageFile(file);

            this.currentItem = button;
            refreshPreview(log);
            break;
          case 3:
           {
            FramePlayer player;
            (player = new FramePlayer(file.getPath(), true, null, false, null, (byte) 0)).prepare();
            try
             {
                // A thumbnail is attempted only for seekable sources with a default stream;
                // otherwise the entry shows the file name.
                if (player.source.isSeekable()
                    && findDefaultStream(player.source, 0, player.source.getCodecId(player.getChannelCount())) != null)
                 {
                    Canvas2 gc;
                    (gc = ViewHelper.getRootWindow(this).getOutput()).configure(zRoot.style.getFont());
                    button.measureWidth(gc);
                    int height = button.measureHeight(gc);
                    double ratio;
                    int width;

                    // Width keeps the video's aspect at the label height, e.g. a 1280x720 video
                    // and a label 90 high give ratio 8 and width 160.
                    if ((ratio = (double) player.getHeight() / height) < 1.0)
                     {
                        width = (int) (player.getWidth() * ratio);
                    }
                    else
                     {
                        width = (int) (player.getWidth() / ratio);
                    }
                    player.setScaleFlags(512);
                    player.setRange(width, height);
                    ImageLabel inner;
                    (inner = button.setRatio(0.0F, 0.0F)).scaleType = 1;
                    inner.alignment = 1;
                    PictureLoader frame;

                    // When no frame passes the brightness test, the entry keeps no image.
                    if ((frame = findFrame(player, 0L, this.previewMs)) != null)
                     {
                        button.setImageFile(null).setImage(frame, true);
                    }
                }
                else
                 {
                    button.setTextAndRefresh(((File) button.tag).getName(), true, true);
                }
            }
            finally
             {
                // The player is closed even when measuring or seeking throws.
                player.close();
            }
            // currentItem is updated whether or not a frame was found.
            this.currentItem = button;
            refreshPreview(log);
            break;
          }
          case 4:
            button.setTextAndRefresh(((File) button.tag).getName(), true, true);
            this.currentItem = button;
            refreshPreview(log);
            break;
          default:
            // Unrecognised kinds show their name but leave currentItem and the preview untouched.
            button.setTextAndRefresh(((File) button.tag).getName(), true, true);
            break;
        }

        return button;
    }

    @Override
    public final boolean onGestureEvent(DispatchEvent event)
     {
        // The event's bubbles flag acts as the hide request, so the tooltip appears on the first
        // event and is removed on the next event that bubbles.
        this.tooltip = showTooltip(this.tooltip,
            this, this.project.resources.getString(108, null),
            event.bubbles, event.x, event.y);

        return super.onGestureEvent(event);
    }

}
