/*
 * Keeps the ordered list of TrackView rows for a timeline, falling back to a single ClipGroup
 * placeholder whenever no row exists, and keeps the list panel, scroll bar and player views in
 * step as rows change. Rows arrive three ways: read back from a ValueReader in addFiles (the same
 * layout save writes), built from probed media streams in importFile, or moved and split by
 * insertAfter, moveEarlier and moveLater. shiftFrom treats the width of each row's first clip as
 * that row's slot and bumps the slot of every row at or after a point to open or close a gap. The
 * longest track end is cached in cachedDuration, and resolveDrop decides after each change whether
 * that cache and the marker bar maximum must be rebuilt.
 */
package lib;

import java.io.File;

/**
 * Every method that reaches a row goes through getItem, which casts the child to TrackView.
 */
public final class MediaTrack extends ScrollContainer {
   /**
    * Gives access to the session, resources, list panel and file options that the methods here
    * read; it is set once in the constructor.
    */
   public final ActionDispatcher dispatcher;
   /**
    * Holds the last tooltip returned by FileBrowser.showTooltip, which is passed back on the next
    * drag gesture so that call can reuse or replace it; it starts as null.
    */
   private TextLabel pendingAction;
   /**
    * Holds the maximum getEnd over all tracks, or -1 when it must be recomputed; getDuration fills
    * it lazily, and reload and resolveDrop clear it.
    */
   private long cachedDuration;
   /**
    * Numbers the stream group of each imported file; reload resets it to 0, and importFile gives a
    * number back when a file yields no clips.
    */
   private int sequenceCounter;

   /**
    * The container starts with no tracks: the cache is stale (-1), the sequence is 0, and
    * initialize installs the placeholder.
    */
   public MediaTrack(StringTable strings, ActionDispatcher dispatcher) {
      this.pendingAction = null;
      this.cachedDuration = -1L;
      this.sequenceCounter = 0;
      this.layout = new FlexLayout((byte)18);
      // This must be assigned before initialize, which reads dispatcher.listPanel.
      this.dispatcher = dispatcher;
      this.initialize(strings);
   }

   /**
    * Appends the ClipGroup placeholder and disables and refreshes the list panel. Every caller
    * runs it on a container that has no children yet, so the placeholder ends up as the only
    * child.
    */
   private void initialize(StringTable strings) {
      this.add(new ClipGroup(this, strings), -1);
      this.dispatcher.listPanel.setEnabled(false);
      this.dispatcher.listPanel.updateParent(true);
   }

   /**
    * Writes an int track count, then for each track an int clip count, then for each clip its int
    * type code followed by the clip's own data. Example: two tracks with 3 and 1 clips write 2,
    * then 3 and three code/data pairs, then 1 and one pair. addFiles reads the track count and
    * rebuilds each TrackView from the same stream.
    */
   public final void save(ValueWriter writer) {
      // The placeholder is not a track, so only a zero count is written.
      if (this.isPlaceholderOnly()) {
         writer.writeInt(0);
      } else {
         writer.writeInt(this.childCount());
         int trackCount = this.childCount();

         for(int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            TrackView track = this.getItem(trackIndex);
            ValueWriter out = writer;
            TimelineTrack body = track.getBody();
            out.writeInt(body.childCount());
            int clipCount = body.childCount();

            for(int clipIndex = 0; clipIndex < clipCount; ++clipIndex) {
               Layer clip = body.getClip(clipIndex);
               out.writeInt(clip.getTypeCode());
               clip.writeTo(out);
            }
         }

      }
   }

   /**
    * Empties the container. With strings null it is left with no children at all, which addFiles
    * relies on before refilling it. Otherwise the placeholder ends up as the sole child.
    */
   private void reload(StringTable strings) {
      this.sequenceCounter = 0;
      // When the container is already empty, the existing placeholder stays unless a bare
      // container is requested.
      if (this.isPlaceholderOnly()) {
         if (strings == null) {
            this.removeAll();
         }

      } else {
         // Both player views are detached from their media before the tracks they point into are
         // removed.
         ControlPanel panel = this.dispatcher.session.getWorkspace().getPanelOne();
         panel.getTrackView().getPlayerView().setMedia((TypeEntry)null, (Button)null);
         PlayerView player = panel.scrollBar.getPlayerView();
         player.currentFile.accumulate(-33, player, player.createMarkerBar());
         player.setMedia((TypeEntry)null, (Button)null);
         this.removeAll();
         // The removed tracks defined the old duration, so the cache is marked stale.
         this.cachedDuration = -1L;
         if (strings != null) {
            this.initialize(strings);
            this.markDirtyFrom((BaseWidget)this);
         }
      }
   }

   /**
    * Clears every track and leaves only the placeholder. Passing the dispatcher's resources makes
    * reload take its re-initialize path.
    */
   public final void resetTracks() {
      this.reload(this.dispatcher.resources);
   }

   /**
    * The pre-increment means the first number handed out after a reset is 1.
    */
   public final int nextSequence() {
      return ++this.sequenceCounter;
   }

   /**
    * Reads an int track count and builds that many TrackView rows directly from reader; the parent
    * directory of file is handed to each row. With a filter, clips whose getFile is null are
    * dropped and tracks left empty are skipped. With replace, the container is emptied first and
    * rows are appended in saved order. Otherwise each row is merged next to the existing rows that
    * hold clips of its type code. At the end, every clip is re-bound to this container and the
    * views are refreshed.
    */
   public final void addFiles(ValueReader reader, IntList filter, String name, File file, boolean replace) {
      if (replace) {
         this.reload((StringTable)null);
      }

      StringTable strings = this.dispatcher.resources;
      File directory = file.getParentFile();
      // The count is decremented before each read, so a count of 0 goes straight to the finishing
      // step and a count of 3 reads exactly three tracks.
      int remaining = reader.readInt();
      // groupStart remembers the original start of the last merged row, insertIndex remembers
      // where it went, and nextStart remembers the start it was moved to. Rows that share an
      // original start are placed together.
      int groupStart = -1;
      int insertIndex = -1;
      int nextStart = -1;

      readLoop:
      while(true) {
         --remaining;
         // All tracks have been read, so the code walks back over every row and clip and points
         // each clip at this container.
         if (remaining < 0) {
            int trackIndex = this.childCount();

            while(true) {
               --trackIndex;
               if (trackIndex < 0) {
                  // If nothing survived (for example, every clip was filtered out after a
                  // replace), the placeholder is restored instead of leaving the container bare.
                  if (this.childCount() == 0) {
                     this.initialize(strings);
                     return;
                  }

                  TimelineView2 editor = this.dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView();
                  ImageButton preview = this.dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getNodeView().getPreviewButton();
                  // The first row's media becomes the player's, using the editor's last view and
                  // the folder list's preview button.
                  this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getPlayerView().setMedia(editor, preview);
                  TrackView first = this.getItem(0);
                  first.getHeader().resetControls();
                  // With the range 0 to 2147483647, resolveDrop can take its cheap branch only
                  // when cachedDuration exceeds 2147483647; otherwise it recomputes the duration
                  // and the marker bar maximum.
                  this.resolveDrop(first, 0, true, first.getBody().getClip(0), 0L, 2147483647L);
                  return;
               }

               TrackView track = this.getItem(trackIndex);
               MediaTrack owner = this;
               TimelineTrack body = track.getBody();
               int clipIndex = body.childCount();

               while(true) {
                  --clipIndex;
                  if (clipIndex < 0) {
                     break;
                  }

                  body.getClip(clipIndex).resolveOwner(owner);
               }
            }
         }

         // The TrackView constructor consumes this track's data from reader, so tracks are read in
         // the order save wrote them even when a track is later skipped.
         TrackView loaded = new TrackView(this, filter, name, directory, strings, reader);
         // Clips without a file are removed from back to front, so the indices still to be visited
         // stay valid.
         if (filter != null) {
            int clipIndex = loaded.getBody().childCount();

            while(true) {
               --clipIndex;
               if (clipIndex < 0) {
                  // skip tracks whose clips were all filtered out
                  if (loaded.getBody().childCount() == 0) {
                     continue readLoop;
                  }
                  break;
               }

               if (loaded.getBody().getClip(clipIndex).getFile() == null) {
                  loaded.getBody().removeAt(clipIndex);
               }
            }
         }

         // Appending keeps the saved order.
         if (replace) {
            this.add(loaded, -1);
         } else {
            int start = loaded.getBody().getStart();
            // A further row with the same original start goes directly after the previous one and
            // is shifted by nextStart minus its own start, like that row.
            if (groupStart == start) {
               ++insertIndex;
               this.add(loaded, insertIndex);
               loaded.getBody().shiftClips(nextStart - loaded.getBody().getStart());
            } else {
               groupStart = start;
               // This is the first row of a new start group, so the code looks for the last
               // existing row that holds clips of the same type code as this row's first clip.
               insertIndex = this.lastIndexOfType(loaded.getBody().getClip(0).getTypeCode(), this.childCount());
               int previousStart;
               // When no such row exists, the new row goes at the end with a start one past the
               // last row's start. Example: a last row start of 4 gives nextStart 5, so a loaded
               // row starting at 1 is shifted by 4.
               if (insertIndex < 0) {
                  nextStart = this.getItem(this.childCount() - 1).getBody().getStart() + 1;
                  insertIndex = this.childCount();
                  this.add(loaded, -1);
                  loaded.getBody().shiftClips(nextStart - loaded.getBody().getStart());
               } else {
                  // Otherwise the new row is placed directly after the matching row, and rows from
                  // nextStart on move forward by one. Example: a match at index 2 with start 2
                  // gives nextStart 3, so rows from 3 shift to 4 and the new row goes in at index
                  // 3.
                  previousStart = this.getItem(insertIndex).getBody().getStart();
                  nextStart = previousStart + 1;
                  this.shiftFrom(nextStart, this.childCount(), true);
                  insertIndex = insertIndex + 1;
                  this.add(loaded, insertIndex);
                  loaded.getBody().shiftClips(nextStart - loaded.getBody().getStart());
               }
            }
         }

         // The label is refreshed after placement so that it reflects the row's final position.
         loaded.getHeader().refreshLabel();
      }
   }

   /**
    * Handles only events of kind 4, consuming them by returning true; other kinds return false.
    * Each kind 4 event re-shows the tooltip with resource string 112 at the event point. When the
    * event's bubbles flag is set and it carries a list, the files go to the folder browser's
    * addFiles with this container as the target.
    */
   @Override
   public final boolean onGestureEvent(DispatchEvent event) {
      if (event.kind != 4) {
         return false;
      } else {
         this.pendingAction = FileBrowser.showTooltip(this.pendingAction, this, this.dispatcher.resources.getString(112, null), event.bubbles, event.x, event.y);
         if (event.bubbles) {
            ObjectList2 files = (ObjectList2)event.data;
            if (files != null) {
               this.dispatcher.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser().addFiles(files, this);
            }
         }

         return true;
      }
   }

   /**
    * The class must match exactly, so a ClipGroup subclass, or a ClipGroup next to other children,
    * does not count as the placeholder state.
    */
   public final boolean isPlaceholderOnly() {
      return this.childCount() == 1 && this.getChild(0).getClass() == ClipGroup.class;
   }

   /**
    * Returns the cached value when it is known; otherwise it scans every track and keeps the
    * maximum of -1 and each getEnd. Example: ends of 300 and 1200 give 1200. With no children the
    * result stays -1, and the scan repeats on every call.
    */
   public final long getDuration() {
      if (this.cachedDuration >= 0L) {
         return this.cachedDuration;
      } else {
         int trackIndex = this.childCount();

         while(true) {
            --trackIndex;
            if (trackIndex < 0) {
               return this.cachedDuration;
            }

            this.cachedDuration = Math.max(this.cachedDuration, this.getItem(trackIndex).getEnd());
         }
      }
   }

   /**
    * After the size changes, every track body is invalidated so that it redraws at the new bounds.
    */
   @Override
   public final void onBoundsChanged(int x, int y, int width, int height) {
      super.onBoundsChanged(x, y, width, height);
      int trackIndex = this.childCount();

      while(true) {
         --trackIndex;
         if (trackIndex < 0) {
            return;
         }

         this.getItem(trackIndex).getBody().invalidate();
      }
   }

   /**
    * Decides whether a change to track could have moved the overall duration. If the track end and
    * both ends of the affected range are below the cached duration, only the track and its
    * dependents refresh and false is returned. Otherwise the cache is dropped, the marker bar
    * maximum is set from the recomputed duration, every track releases its clips, and true is
    * returned. notifyTrack refreshes the scroll bar items; without it, a non-null layer is sent to
    * the editor view with code -41.
    */
   public final boolean resolveDrop(TrackView track, int index, boolean notifyTrack, Layer layer, long start, long end) {
      // A stale cache of -1 lets this branch apply only to values below -1. Example: with a cache
      // of 5000, a track end of 4000 and a range of 100 to 200, the code stays here.
      if (track.getEnd() < this.cachedDuration && start < this.cachedDuration && end < this.cachedDuration) {
         track.refresh();
         if (notifyTrack) {
            this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
         } else if (layer != null) {
            ((TimelineView)this.parent).getOverlay().getLastView().dispatch(-41, layer, null);
         }

         // refreshScroll derives the list panel offset from the row at index 0, so a change there
         // re-syncs the panel.
         if (index == 0) {
            this.refreshScroll(true);
         }

         return false;
      } else {
         // The cache is cleared before track.refresh and getDuration, so the new maximum is
         // measured from the refreshed ends.
         this.cachedDuration = -1L;
         track.refresh();
         this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getMarkerBar().setMax(this.getDuration());
         int trackIndex = this.childCount();

         while(true) {
            --trackIndex;
            if (trackIndex < 0) {
               this.refreshScroll(true);
               if (notifyTrack) {
                  this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
               } else if (layer != null) {
                  ((TimelineView)this.parent).getOverlay().getLastView().dispatch(-41, layer, null);
               }

               return true;
            }

            this.getItem(trackIndex).releaseClips();
         }
      }
   }

   /**
    * Invalidates every body, re-syncs the list panel to the first row with follow set, and then
    * propagates layout from this container with no specific rectangle.
    */
   public final void detach() {
      int trackIndex = this.childCount();

      while(true) {
         --trackIndex;
         if (trackIndex < 0) {
            this.refreshScroll(true);
            this.propagateLayout((BaseWidget)this, (Rect)null);
            return;
         }

         this.getItem(trackIndex).getBody().invalidate();
      }
   }

   /**
    * Acts only when the offset actually changes. The list panel offset is the first row's
    * remaining size minus its header's and its body's, the same sum refreshScroll uses. Exceptions
    * from repositioning the panel or updating the editor view are logged at level 4 and not
    * rethrown, so the new offset still stands.
    */
   @Override
   public final void setScrollOffset(int offset) {
      if (super.scrollOffset != offset) {
         super.setScrollOffset(offset);
         this.dispatcher.listPanel.setOffset(this.getItem(0).getRemaining() - this.getItem(0).getHeader().getRemaining() - this.getItem(0).getBody().getRemaining(), false);
         SeekBarView listPanel = this.dispatcher.listPanel;
         SeekBarView panel = listPanel;
         listPanel.layoutMark(listPanel.bounds2, listPanel.markWidth);

         try {
            panel.setPosition(panel.position);
            this.dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView().updateParent(true);
         } catch (Exception e) {
            Log.log((byte)4, e);
         }

      }
   }

   /**
    * Enables the list panel and ties it to the first row's body. The first time, when there is no
    * parentView yet, the panel is parented to the preview overlay and linked with follow true
    * whatever the argument. Afterwards follow is passed through; with follow false the current
    * offset is re-applied with the second flag set, and the current position is then set again.
    */
   private void refreshScroll(boolean follow) {
      SeekBarView panel = this.dispatcher.listPanel;
      panel.setEnabled(true);
      if (panel.parentView == null) {
         panel.parentView = this.dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getOverlay();
         panel.setOffset(this.getItem(0).getRemaining() - this.getItem(0).getHeader().getRemaining() - this.getItem(0).getBody().getRemaining(), false);
         panel.setSiblingView(this.getItem(0).getBody(), true);
      } else {
         panel.setOffset(this.getItem(0).getRemaining() - this.getItem(0).getHeader().getRemaining() - this.getItem(0).getBody().getRemaining(), false);
         panel.setSiblingView(this.getItem(0).getBody(), follow);
         if (!follow) {
            panel.setOffset(panel.offset, true);
         }

         panel.setPosition(panel.position);
      }

   }

   /**
    * Returns the index of the first of the first count rows whose body reports hasClipCount(type).
    * It returns -1 when no row does or when only the placeholder is present.
    */
   private int firstIndexOfType(int type, int count) {
      if (this.isPlaceholderOnly()) {
         return -1;
      } else {
         for(int index = 0; index < count; ++index) {
            if (this.getItem(index).getBody().hasClipCount(type)) {
               return index;
            }
         }

         return -1;
      }
   }

   /**
    * Runs the same search from count-1 down to 0. Because count is decremented before each test, a
    * count of 0 returns -1 at once.
    */
   public final int lastIndexOfType(int type, int count) {
      if (this.isPlaceholderOnly()) {
         return -1;
      } else {
         do {
            --count;
            if (count < 0) {
               return -1;
            }
         } while(!this.getItem(count).getBody().hasClipCount(type));

         return count;
      }
   }

   /**
    * Skips rows whose first-clip width is below position, stopping at the first row that is not.
    * It then shifts every row from there up to count by +1 (forward) or -1 and refreshes each
    * label. The skip ends at the first match, so it relies on the rows being in ascending order of
    * that value. Example: values 0, 1 and 2 with position 1 and forward leave row 0 alone and
    * shift rows 1 and 2.
    */
   public final void shiftFrom(int position, int count, boolean forward) {
      // Only position 0 in the placeholder state is skipped.
      if (position != 0 || !this.isPlaceholderOnly()) {
         int index;
         for(index = 0; index < count && ((TypeEntry)this.getItem(index).getBody().getClip(0)).width < position; ++index) {
         }

         byte delta;
         if (forward) {
            delta = 1;
         } else {
            delta = -1;
         }

         while(index < count) {
            TrackView track = this.getItem(index);
            track.getBody().shiftClips(delta);
            track.getHeader().refreshLabel();
            ++index;
         }

      }
   }

   /**
    * Adds file as new rows according to kind. Kinds 2 and 5 create one layer (kind 5 for subtitle
    * documents). Kinds 3 and 4 probe the file with MediaPlayer and add one row per usable stream.
    * Any other kind throws UnsupportedOperationException with resource string 1000003. The outer
    * loop lets a case change kind and run the switch again: kind 5 with a file that
    * SubtitleDocument does not accept becomes kind 1, which reaches the default branch.
    */
   public final void importFile(File file, int kind, Button anchor) {
      while(true) {
         switch(kind) {
         case 2:
         case 5: {
            Layer layer;
            int position;
            // With only the placeholder present, the layer sits at position 0 and is inserted as
            // the first row with its controls activated.
            if (this.isPlaceholderOnly()) {
               if (kind == 5) {
                  if (SubtitleDocument.isSubtitleFile(file.getName())) {
                     layer = new SubtitleDocument(file, 0, this.dispatcher.resources);
                  } else {
                     kind = 1;
                     continue;
                  }
               } else {
                  layer = new FileLayer(file, 0);
               }

               this.insertItem(layer, 0, true, anchor);
            } else {
               // Otherwise the layer starts at the width of the first row's first clip.
               TrackView first = this.getItem(0);
               Layer firstClip = first.getBody().getClip(0);
               position = ((TypeEntry)firstClip).width;
               if (kind == 5) {
                  if (SubtitleDocument.isSubtitleFile(file.getName())) {
                     layer = new SubtitleDocument(file, position, this.dispatcher.resources);
                  } else {
                     kind = 1;
                     continue;
                  }
               } else {
                  layer = new FileLayer(file, position);
               }

               // When the layer accepts the first clip's type code, it goes in at index 0 ahead of
               // the old first row. That row's label is refreshed because it is now at index 1.
               if (layer.supportsKind(firstClip.getTypeCode())) {
                  this.insertItem(layer, 0, false, anchor);
                  first.getHeader().refreshLabel();
               } else {
                  // Otherwise the index of the last row holding the layer's type, or the row count
                  // when there is none, serves both as the layer's width and as the insert index.
                  // Rows at or after it are shifted forward first.
                  position = this.lastIndexOfType(layer.getTypeCode(), this.childCount());
                  if (position < 0) {
                     position = this.childCount();
                  }

                  layer.setWidth(position, false);
                  this.shiftFrom(position, this.childCount(), true);
                  this.insertItem(layer, position, false, anchor);
               }
            }

            // Kind 5 layers get a FontChooserField. Kind 2 layers are FileLayer instances and get
            // a ChannelOption and a PlaceEffect sized to the loaded image.
            if (kind == 5) {
               layer.addEffect(new FontChooserField(), this.dispatcher);
            } else {
               Dimension2 size = ((FileLayer)layer).loadImage(new Dimension2());
               layer.addEffect(new ChannelOption(), this.dispatcher);
               layer.addEffect((Effect)(new PlaceEffect(size.width, size.height)), this.dispatcher);
            }

            this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
            return;
         }
         case 3:
         case 4: {
            // Remembered so that the first header's controls are reset only when this import
            // replaced the placeholder.
            boolean wasEmpty = this.isPlaceholderOnly();
            File mediaFile = file;
            MediaPlayer player;
            (player = new MediaPlayer(mediaFile.getAbsolutePath(), true, true)).prepare();

            // Everything after prepare runs inside try, so player.stop(false) in finally runs even
            // when a stream throws, for example when parseInt fails on a non-numeric rotate value.
            try {
               FlexMap metadata = new FlexMap();
               player.source.readMetadata(metadata);
               FileBrowser browser = this.dispatcher.session.getActiveView().getBrowserList().getFolderList().getBrowser();
               // The duration from convertTime(1000L), the group list and the sequence number are
               // shared by every clip made from this file.
               long duration = player.source.convertTime(1000L);
               ObjectList2 group = new ObjectList();
               int sequence = this.nextSequence();
               int stream = player.source.getStreamCount();

               // Streams are walked from last to first. Every case ends with continue, so a stream
               // without a usable codec is skipped after a popup and the remaining streams still
               // load.
               while(true) {
                  --stream;
                  if (stream < 0) {
                     // No clip joined group, so the sequence number taken above is given back.
                     if (group.isEmpty()) {
                        --this.sequenceCounter;
                     }
                     break;
                  }

                  FlexMap streamMetadata = new FlexMap();
                  player.source.readStreamMetadata(stream, streamMetadata);
                  switch(player.source.getStreamType(stream)) {
                  // Stream type 0 produces a ScaledClip that carries the frame size and frame
                  // rate.
                  case 0: {
                     int codec = player.source.getCodecId(stream);
                     QuadEntry info;
                     if ((info = FileBrowser.findDefaultStream(player.source, 0, codec)) == null) {
                        PopupMenu.createMenu(this.dispatcher.resources.getString(1205, null), this.dispatcher.resources.getString(1000017, null), this.dispatcher.resources.getString(1203, null)).showAt(anchor, -1, -1, false);
                        continue;
                     }

                     int nextIndex = -1;
                     int insertAt;
                     int position;
                     // Placement goes before the first row of type 118, at that row's width, and
                     // that row is refreshed afterwards. Failing that, it goes after the first row
                     // of type 105, at that row's width. Otherwise it goes at index 0 and position
                     // 0, after every row has been shifted forward.
                     if ((insertAt = this.firstIndexOfType(118, this.childCount())) < 0) {
                        if ((insertAt = this.firstIndexOfType(105, this.childCount())) < 0) {
                           insertAt = 0;
                           position = 0;
                           this.shiftFrom(0, this.childCount(), true);
                        } else {
                           position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width;
                           ++insertAt;
                           nextIndex = insertAt;
                        }
                     } else {
                        nextIndex = insertAt + 1;
                        position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width;
                     }

                     // The player's width and height set the rotation centre and the height test
                     // below; maxWidth and maxHeight are the limits from dispatcher.fileOps.
                     int width = player.getWidth();
                     int height = player.getHeight();
                     int maxWidth = this.dispatcher.fileOps.width;
                     int maxHeight = this.dispatcher.fileOps.height;
                     Dimension2 frameSize = player.source.getFrameSize(new Dimension2(), stream);
                     ScaledClip clip = new ScaledClip(browser, stream, ((Integer)info.value).intValue(), (String)info.third, (String)info.fourth, duration, mediaFile, position, sequence, group, frameSize.width, frameSize.height, player.source.getFrameRate(stream));
                     // Container and stream metadata become effects only when they are non-empty;
                     // the container map is passed as copy(true) for each clip.
                     if (!metadata.isEmpty()) {
                        clip.addEffect(new ObjectOption(metadata.copy(true)), this.dispatcher);
                     }

                     if (!streamMetadata.isEmpty()) {
                        clip.addEffect(new SimpleFilter(streamMetadata), this.dispatcher);
                     }

                     clip.addEffect(new StringOption(((Clip)clip).label, (String)info.key), this.dispatcher);
                     clip.addEffect(new IntValueOption(), this.dispatcher);
                     clip.addEffect(new ChannelOption(), this.dispatcher);
                     String rotation;
                     // A non-blank rotate tag adds a CenteredFilterEffect with that integer value,
                     // centred on half the player size.
                     if (!StringUtils.isBlank(rotation = (String)streamMetadata.get("rotate"))) {
                        clip.addEffect(new CenteredFilterEffect(Integer.parseInt(rotation), width / 2, height / 2), this.dispatcher);
                     }

                     // Fitting is needed when the frame exceeds either limit or when its height
                     // differs from the player's height.
                     if (frameSize.width > maxWidth || frameSize.height > maxHeight || frameSize.height != height) {
                        // The last effect added is the rotation effect only when a rotate tag was
                        // present; its kind value is used as degrees.
                        Effect lastEffect = (Effect)((Layer)clip).children.current();
                        if (lastEffect != null && lastEffect instanceof CenteredFilterEffect) {
                           double degrees = ((CenteredFilterEffect)lastEffect).kind;
                           double radians;
                           // The rotated frame's bounding box uses the absolute sine and cosine.
                           // For example, 1920x1080 at 90 degrees becomes about 1080x1920 after
                           // int truncation, and at 45 degrees it becomes about 2121x2121.
                           double sin = Math.abs(Math.sin(radians = MathUtils.toRadians(degrees)));
                           double cos;
                           double absCos;
                           if ((cos = Math.cos(radians)) < 0.0D) {
                              absCos = -cos;
                           } else {
                              absCos = cos;
                           }

                           // bounding box of the rotated frame
                           frameSize.set((int)((double)frameSize.width * absCos + (double)frameSize.height * sin), (int)((double)frameSize.width * sin + (double)frameSize.height * absCos));
                        }

                        // The box is scaled to the limits and centred, with each offset equal to
                        // half the unused space. Example: a 608-wide result under a 1920 limit
                        // gets offsetX (1920-608)/2 = 656.
                        frameSize.scaleToFit(maxWidth, maxHeight);
                        PlaceEffect offset = new PlaceEffect();
                        offset.width = frameSize.width;
                        offset.height = frameSize.height;
                        offset.offsetX = (maxWidth - offset.width) / 2;
                        offset.offsetY = (maxHeight - offset.height) / 2;
                        clip.addEffect((Effect)offset, this.dispatcher);
                     }

                     // After insertion, the label of the row at nextIndex is refreshed. In the 118
                     // case that is the displaced row; in the 105 case it is the new row itself.
                     this.insertItem(clip, insertAt, false, anchor);
                     if (nextIndex >= 0) {
                        this.getItem(nextIndex).getHeader().refreshLabel();
                     }
                     continue;
                  }
                  // Stream type 1 is placed before the first row of type 97, at that row's width.
                  // Failing that, it goes just after the last 118 row, or else the first 105 row,
                  // at that row's width plus one; with no such row it goes at index 0, position 0.
                  // Rows at or after the position are shifted forward before the Clip is built
                  // with the sample rate, the frame count and a bitrate estimate based on the file
                  // length.
                  case 1: {
                     int codec = player.source.getCodecId(stream);
                     QuadEntry info;
                     if ((info = FileBrowser.findDefaultStream(player.source, 1, codec)) == null) {
                        PopupMenu.createMenu(this.dispatcher.resources.getString(1205, null), this.dispatcher.resources.getString(1000018, null), this.dispatcher.resources.getString(1203, null)).showAt(anchor, -1, -1, false);
                        continue;
                     }

                     int insertAt;
                     int position;
                     if ((insertAt = this.firstIndexOfType(97, this.childCount())) < 0) {
                        if ((insertAt = this.lastIndexOfType(118, this.childCount())) < 0) {
                           insertAt = this.firstIndexOfType(105, this.childCount());
                        }

                        if (insertAt < 0) {
                           insertAt = 0;
                           position = 0;
                        } else {
                           position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width + 1;
                           ++insertAt;
                        }
                     } else {
                        position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width;
                     }

                     this.shiftFrom(position, this.childCount(), true);
                     Clip clip;
                     (clip = new Clip(stream, ((Integer)info.value).intValue(), (String)info.third, (String)info.fourth, duration, mediaFile, position, sequence, group, player.source.getSampleRate(), player.source.countFrames(stream), player.source.estimateBitrate(stream, mediaFile.length()))).addEffect(new ObjectOption(metadata.copy(true)), this.dispatcher);
                     clip.addEffect(new SimpleFilter(streamMetadata), this.dispatcher);
                     clip.addEffect(new StringOption(clip.label, (String)info.key), this.dispatcher);
                     clip.addEffect((Effect)(new GridPanel(player.source.countFrames(stream), this.dispatcher.fileOps.channels)), this.dispatcher);
                     this.insertItem(clip, insertAt, false, anchor);
                     continue;
                  }
                  // Stream type 3 needs a codec name. It goes after the last 97 row, else after
                  // the last 118 row, else after the first 105 row, each at that row's width plus
                  // one; with none of these it goes at index 0, position 0.
                  case 3: {
                     int codec = player.source.getCodecId(stream);
                     String codecName;
                     if ((codecName = player.source.getCodecName(codec)) == null) {
                        PopupMenu.createMenu(this.dispatcher.resources.getString(1205, null), this.dispatcher.resources.getString(1000003, null), this.dispatcher.resources.getString(1203, null)).showAt(anchor, -1, -1, false);
                        continue;
                     }

                     String language = player.source.getLanguage(stream);
                     int insertAt;
                     int position;
                     if ((insertAt = this.lastIndexOfType(97, this.childCount())) < 0) {
                        if ((insertAt = this.lastIndexOfType(118, this.childCount())) < 0) {
                           insertAt = this.firstIndexOfType(105, this.childCount());
                        }

                        if (insertAt < 0) {
                           insertAt = 0;
                           position = 0;
                        } else {
                           position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width + 1;
                           ++insertAt;
                        }
                     } else {
                        position = ((TypeEntry)this.getItem(insertAt).getBody().getClip(0)).width + 1;
                        ++insertAt;
                     }

                     this.shiftFrom(position, this.childCount(), true);
                     ScaledFrameItem subtitle;
                     (subtitle = new ScaledFrameItem(stream, codec, codecName, language, duration, mediaFile, position, sequence, group)).addEffect(new ObjectOption(metadata.copy(true)), this.dispatcher);
                     subtitle.addEffect(new SimpleFilter(streamMetadata), this.dispatcher);
                     // The FontChooserField takes the player's size only when the player reports a
                     // positive width.
                     if (player.getWidth() > 0) {
                        subtitle.addEffect(new FontChooserField(player.getWidth(), player.getHeight()), this.dispatcher);
                     } else {
                        subtitle.addEffect(new FontChooserField(), this.dispatcher);
                     }

                     this.insertItem(subtitle, insertAt, false, anchor);
                     continue;
                  }
                  // Other stream types add nothing.
                  default:
                     continue;
                  }
               }
            } finally {
               player.stop(false);
            }

            // When rows now exist, a fresh import resets the first header's controls and the
            // scroll bar items are refreshed. If nothing was added, the placeholder remains and
            // nothing else happens.
            if (!this.isPlaceholderOnly()) {
               if (wasEmpty) {
                  this.getItem(0).getHeader().resetControls();
               }

               this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
               return;
            }

            return;
         }
         default:
            throw new UnsupportedOperationException(this.dispatcher.resources.getString(1000003, null));
         }
      }
   }

   /**
    * Builds a TrackView for layer and adds it at index, synchronized on this container. If the
    * placeholder was showing, it is removed first and the player takes the editor view and anchor
    * as its media. The editor gets event -34 for the layer, and activate resets the new header's
    * controls. resolveDrop then runs with no layer and the range -1 to -1, so while the cache is
    * valid only the track end can force a duration rebuild.
    */
   private synchronized void insertItem(Layer layer, int index, boolean activate, Button anchor) {
      TimelineView2 editor = this.dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView();
      boolean wasEmpty = this.isPlaceholderOnly();
      TrackView track = new TrackView(this, this.dispatcher.resources, layer);
      if (wasEmpty) {
         this.removeAt(0);
         this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getPlayerView().setMedia(editor, anchor);
      }

      this.add(track, index);
      track.getHeader().refreshLabel();
      editor.dispatch(-34, layer, anchor);
      if (activate) {
         track.getHeader().resetControls();
      }

      if (wasEmpty) {
         this.updateParent(false);
      }

      this.resolveDrop(track, index, false, null, -1L, -1L);
   }

   /**
    * Does nothing when track is not a child. After removal, the placeholder returns if no rows
    * remain. If the removed header was marked, the previous row's controls are reset. Otherwise
    * the row now at that index either refreshes its label, when marked, or pulls itself and all
    * later rows back by one. When layer is the player's current file, the player is cleared if
    * only the placeholder is left; otherwise the first row's controls are reset. The editor then
    * gets event -35. With notify, resolveDrop runs with the layer's end position as start.
    */
   public final void removeItem(TrackView track, boolean notify, Layer layer) {
      int index = this.indexOf(track);
      if (index >= 0) {
         track.updateParent(false);
         this.removeAt(index);
         if (this.childCount() == 0) {
            this.initialize(this.dispatcher.resources);
         } else if (track.getHeader().isMarked()) {
            this.getItem(index - 1).getHeader().resetControls();
         } else if (this.childCount() > index) {
            if (this.getItem(index).getHeader().isMarked()) {
               this.getItem(index).getHeader().refreshLabel();
            } else {
               // Passing false for forward moves every row from this start onward back by one,
               // which closes the gap.
               this.shiftFrom(this.getItem(index).getBody().getStart(), this.childCount(), false);
            }
         }

         if (layer != null) {
            PlayerView player = this.dispatcher.session.getWorkspace().getPanelOne().getTrackView().getPlayerView();
            if (player.currentFile == layer) {
               if (this.isPlaceholderOnly()) {
                  player.setMedia((TypeEntry)null, (Button)null);
               } else {
                  this.getItem(0).getHeader().resetControls();
               }
            }

            this.dispatcher.session.getWorkspace().getEditorPane().getPreviewView().getOverlay().getLastView().dispatch(-35, layer, layer);
         }

         if (notify) {
            this.getItem(0).refresh();
            this.resolveDrop(track, index, true, null, layer == null ? -1L : layer.getEndPosition(), -1L);
         }

      }
   }

   /**
    * Moves layer into its own row at its width plus one. target is the first row whose first-clip
    * width already equals that position, or the row count when none does. A track holding only
    * this layer is re-added with add(track, target - 1); otherwise the layer is detached and
    * wrapped in a new TrackView at target. Example: a layer width of 2 gives position 3, and if
    * row 4 starts at 3, target is 4.
    */
   public final void insertAfter(Layer layer, TrackView track) {
      int position = ((TypeEntry)layer).width + 1;
      int trackPosition = this.indexOf(track);
      int target = this.childCount();
      int count = this.childCount();

      for(int index = 0; index < count; ++index) {
         if (((TypeEntry)this.getItem(index).getBody().getClip(0)).width == position) {
            target = index;
            break;
         }
      }

      if (track.getBody().childCount() == 1) {
         TrackView next;
         // When an unmarked single-clip track is followed by a marked row, that row's label is
         // refreshed first.
         if (!track.getHeader().isMarked() && this.childCount() > trackPosition + 1) {
            next = this.getItem(trackPosition + 1);
            if (next.getHeader().isMarked()) {
               next.getHeader().refreshLabel();
            }
         }

         this.shiftFrom(position, this.childCount(), true);
         layer.setWidth(position, false);
         this.add(track, target - 1);
         track.getHeader().refreshLabel();
         track.refresh();
      } else {
         track.detachLayer(layer);
         this.shiftFrom(position, this.childCount(), true);
         layer.setWidth(position, false);
         TrackView created = new TrackView(this, this.dispatcher.resources, layer);
         this.add(created, target);
         created.getHeader().refreshLabel();
      }

      this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
   }

   /**
    * Performs a plain cast of the child at index and does no bounds or type check of its own.
    */
   public final TrackView getItem(int index) {
      return (TrackView)this.getChild(index);
   }

   /**
    * Returns null when track is not a child or is already the first row.
    */
   public final TrackView getPrevious(TrackView track) {
      int index;
      return (index = this.indexOf(track)) >= 0 && index != 0 ? this.getItem(index - 1) : null;
   }

   /**
    * Returns null when track is not a child or is already the last row.
    */
   public final TrackView getNext(TrackView track) {
      int index;
      return (index = this.indexOf(track)) >= 0 && index != this.childCount() - 1 ? this.getItem(index + 1) : null;
   }

   /**
    * Uses raise and treats the returned index as the row that traded places with track; a negative
    * result fails with false. For an unmarked track, the moved track's clips shift by -1 and the
    * other row's clips by +1; a marked track only refreshes both labels. When the other row lands
    * at index 1, track is now first, so the list panel is re-synced with follow false.
    */
   public final boolean moveEarlier(TrackView track) {
      int swapped;
      if ((swapped = this.raise((BaseWidget)track)) < 0) {
         return false;
      } else {
         if (track.getHeader().isMarked()) {
            track.getHeader().refreshLabel();
            this.getItem(swapped).getHeader().refreshLabel();
         } else {
            track.getBody().shiftClips(-1);
            track.getHeader().refreshLabel();
            this.getItem(swapped).getBody().shiftClips(1);
            this.getItem(swapped).getHeader().refreshLabel();
         }

         track.refresh();
         if (swapped == 1) {
            this.refreshScroll(false);
         }

         this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
         return true;
      }
   }

   /**
    * Mirrors moveEarlier, using lower: the moved track shifts by +1 and the other row by -1. Here
    * the marked check is made on the row at swapped, which now sits before track, so in both
    * methods the earlier row of the pair decides. When swapped is 0, index 0 has changed and the
    * panel is re-synced.
    */
   public final boolean moveLater(TrackView track) {
      int swapped;
      if ((swapped = this.lower(track)) < 0) {
         return false;
      } else {
         if (this.getItem(swapped).getHeader().isMarked()) {
            track.getHeader().refreshLabel();
            this.getItem(swapped).getHeader().refreshLabel();
         } else {
            track.getBody().shiftClips(1);
            this.getItem(swapped).getBody().shiftClips(-1);
            track.getHeader().refreshLabel();
            this.getItem(swapped).getHeader().refreshLabel();
         }

         track.refresh();
         if (swapped == 0) {
            this.refreshScroll(false);
         }

         this.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(this);
         return true;
      }
   }
}
