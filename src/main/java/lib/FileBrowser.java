package lib;

import java.io.File;

import org.bytedeco.ffmpeg.global.avformat;

public final class FileBrowser extends FileQueue
 {
    private final int previewMs;
    private final ActionDispatcher project;
    private TextLabel tooltip = null;

    /** Creates the tooltip when missing and removes it again when {@code hide} is set. */
    public static TextLabel showTooltip(TextLabel tip, BaseWidget owner, String text, boolean hide, int x, int y)
     {
        if (tip == null)
         {
            (tip = new ToolTipLabel()).setStyleName("ToolTip");
            tip.setTextAndRefresh(text, true, true);
            tip.style.setBorder(1, 1193046);
            if (Colors.isDark(tip.style.background))
             {
                tip.style.setColor(1193046, -2236963);
            }
            ViewHelper.showPopup(tip, owner, x, y);
        }
        if (hide)
         {
            ViewHelper.hidePopup(tip, owner);
            tip = null;
        }
        return tip;
    }

    FileBrowser(StringTable table, ActionDispatcher l, IconButton menu)
     {

        super(table.getString(0x44d, null), menu,
            FontLoader.iconFile("picture.png"),
            FontLoader.iconFile("film.png"),
            FontLoader.iconFile("music.png"),
            FontLoader.iconFile("edit.png"),
            FontLoader.iconFile("puzzle.png"),
            FontLoader.iconFile("file.png"));
        this.previewMs = ((Integer) ConfigStore.getOrDefault("app", "video_preview_ms", Integer.valueOf(10000))).intValue();

        this.project = l;
    }

    public final void showMessage(TextLabel z)
     {
        String str = FontLoader.getLabel(z);
        GameCanvas rootWindow = ViewHelper.getRootWindow(this);

        rootWindow.showMessage(null, null, str, 16, null,
            new FileQueueCallback(this), z);
    }

    @Override
    public final synchronized boolean removeFile(File file, ButtonWidget zRoot, boolean nofocus)
     {
        MediaTrack track = this.project.session.getWorkspace()
            .getEditorPane().getPreviewView().getTrack();
        int index = track.childCount();
        Layer found = null;

        // a file still used by one of the track's layers cannot be removed
        do
         {
            if (--index < 0)
                break;
            found = track.getItem(index).getContext().findFileIn(file);
        }
        while (found == null);
        if (found == null)
         {
            return super.removeFile(file, zRoot, nofocus);
        }
        StringTable table = track.project.table;

        throw new UnsupportedOperationException(table.getString(1000021, null) + "\n" + found.getTypeArgument());
    }

    private synchronized void refreshPreview(int cmd)
     {
        if (cmd == 1)
         {
            return;
        }
        EditorPane editorPane = this.project.session.getWorkspace().getEditorPane();

        if (editorPane.getPreviewView().getTrack().isPlaceholder())
         {
            editorPane.getFileView().getBrowserList().getFolderList()
                .getNodeView().getPreviewButton().fire(0, -1, -1);
        }
    }

    @Override
    public final boolean addFile(File file, ButtonWidget editText, boolean unused, int direction)
     {
        if (file.getName().endsWith(".v2mx"))
         {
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

                fileOps.open(file, editText);
                break;
            }

            return true;
        }
        if (super.addFile(file, editText, unused, direction))
         {
            PlayerPane session;
            if (isEnabled() && (session = this.project.session).childCount() != 2)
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
                if (track.isPlaceholder())
                 {
                    this.project.fileOps.open((File) files.get(i), z);
                }
                else
                 {
                    this.project.fileOps.open((File) files.get(i), track);
                }
            }
            else
             {
                addFile((File) files.get(i), this.currentItem, false, 0);
                WorkspaceView nodeView = editorPane.getFileView().getBrowserList().getFolderList().getNodeView();
                IconButton button = (IconButton) nodeView.getChild(FontLoader.indexOfTag(nodeView, Integer.valueOf(111)));

                if (childCount() > 1)
                 {
                    button.fire(0, -1, -1);
                }
            }
        }
        attachView(this);
    }

    /** Seeks forward in steps until a frame is found that is not almost black. */
    public static Texture findFrame(FramePlayer player, long min, long off)
     {
        Texture tex = null;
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

    public static QuadEntry findDefaultStream(MediaInput source, int encoder, int decoder)
     {

        TripleEntry max = null;

        ParallelArrayMap target = new ParallelArrayMap();

        AppSupport.loadCodec(source, false, encoder, decoder, target);

        if ((max = (TripleEntry) target.removeAt(0)) == null)
         {
            return null;
        }

        ObjectList2 list = (ObjectList2) max.second;
        int n = list.size();

        for (int i = 0; i < n; i++)
         {
            if (((Boolean) ((QuadEntry) list.get(i)).third).booleanValue())
             {
                TripleEntry entry = (PairEntry) list.get(i);
                return new QuadEntry((String) max.first, decoder, (String) entry.first, (String) entry.second);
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
    public final ButtonWidget createEntry(File file, ButtonWidget zRoot, int log)
     {
        if (zRoot == null)
         {
            WorkspaceView host = ((BrowserTab) this.parent).getNodeView();

            zRoot = (IconButton) host.getChild(FontLoader.indexOfTag(host, Integer.valueOf(111)));
        }
        ImageLabel button = (ImageLabel) super.createEntry(file, zRoot, log);

        if ((log == 1) && (!file.canRead()))
         {
            return button;
        }

        int n = ((Integer) button.typeId).intValue();

        // probe unknown video files: 4 = audio only, 1 = no usable stream
        if (n == 3 && !FileSource.isSupported(file.getName()))
         {
            Probe probe = new Probe();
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
            if (TextUtil.equalsIgnoreCase("gif", PathUtil.getExtension(file.getName())))
             {
                Integer action = 3;
                button.bindAction(button.listener, action);
            }
            button.setImageFile(file);

            this.currentItem = button;
            refreshPreview(log);
            break;
          case 3:
           {
            FramePlayer player;
            (player = new FramePlayer(file.getPath(), true, null, false, null, (byte) 0)).open();
            try
             {
                if (player.input.isOpened()
                    && findDefaultStream(player.input, 0, player.input.codecId(player.videoStream())) != null)
                 {
                    MediaSource gc;
                    (gc = ViewHelper.getRootWindow(this).createContext()).setFont(zRoot.style.font());
                    button.prepare(gc);
                    int height = button.lineHeight(gc);
                    double ratio;
                    int width;

                    if ((ratio = (double) player.getHeight() / height) < 1.0)
                     {
                        width = (int) (player.getWidth() * ratio);
                    }
                    else
                     {
                        width = (int) (player.getWidth() / ratio);
                    }
                    player.setScaleFlags(512);
                    player.setOutputSize(width, height);
                    ImageLabel inner;
                    (inner = button.hitTest(0.0F, 0.0F)).scaleType = 1;
                    inner.alignment = 1;
                    Texture frame;

                    if ((frame = findFrame(player, 0L, this.previewMs)) != null)
                     {
                        button.setImageFile(null).setTexture(frame, true);
                    }
                }
                else
                 {
                    FontLoader.setCaption(button, 0, button.file.getName(), null, '\n', new int[0]);
                }
            }
            finally
             {
                player.close(false);
            }
            this.currentItem = button;
            refreshPreview(log);
            break;
          }
          case 4:
            FontLoader.setCaption(button, 0, button.file.getName(), null, '\n', new int[0]);
            this.currentItem = button;
            refreshPreview(log);
            break;
          default:
            FontLoader.setCaption(button, 0, button.file.getName(), null, '\n', new int[0]);
            break;
        }

        return button;
    }

    @Override
    public final boolean onGestureEvent(DispatchEvent event)
     {
        this.tooltip = showTooltip(this.tooltip,
            this, this.project.table.getString(108, null),
            event.exited, event.x, event.y);

        return super.onGestureEvent(event);
    }

}
