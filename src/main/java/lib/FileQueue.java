/*
 * Keeps a scrollable list of file buttons sorted by lower-case file name, each button tagged with
 * its File and given an icon by extension category. When the list is empty it holds a single title
 * button, the placeholder, instead. reload installs the placeholder, addFile removes it before
 * inserting the first real entry, and removeFile and refresh4 bring it back, so methods that count
 * or save entries first check isPlaceholder. addFile and removeFile find entries through
 * indexOfFile's backward scan, which also encodes the insertion slot. Clicks reach onEvent,
 * dropped file lists reach onGestureEvent, and saveTo writes the current paths out.
 */
package lib;

import java.io.File;
import java.util.Locale;

/**
 * Acts as the listener for every button it creates and tells them apart by the integer passed to
 * setListener.
 */
public class FileQueue extends ScrollContainer2 implements EventListener {
   private final String title;
   /**
    * May be null; then the placeholder is hidden and gets no listener, so placeholder clicks never
    * reach onEvent.
    */
   private final ImageButton parent2;
   /**
    * Icon files for each category, chosen in applyFolderIcon; fallbackFolder covers any file whose
    * extension matched no category.
    */
   private final File imageFolder;
   private final File videoFolder;
   private final File audioFolder;
   private final File textFolder;
   private final File documentFolder;
   private final File fallbackFolder;
   /**
    * The entry last clicked, or last added while visible; null when there is none, and removeFile
    * clears it when its entry goes.
    */
   public Button currentItem;

   public FileQueue(String title, ImageButton parent, File imageFolder, File videoFolder, File audioFolder, File textFolder, File documentFolder, File fallbackFolder) {
      this.title = title;
      this.parent2 = parent;
      this.imageFolder = imageFolder;
      this.videoFolder = videoFolder;
      this.audioFolder = audioFolder;
      this.textFolder = textFolder;
      this.documentFolder = documentFolder;
      this.fallbackFolder = fallbackFolder;
      this.layout = new FlexLayout((byte)17);
      // Starts with only the placeholder, so count() is 0 until the first addFile.
      this.reload();
   }

   /**
    * Appends a title button. Callers run it only when the list is empty (the constructor,
    * removeFile after the last removal, refresh4 after removeAll), and isPlaceholder relies on
    * that.
    */
   public final void reload() {
      TextBoxButton placeholder;
      (placeholder = new TextBoxButton()).setTextAndRefresh(this.title, true, true);
      if (this.parent2 == null) {
         placeholder.setVisibleAndRefresh(false, false, false);
      } else {
         // Listener code -1 marks the placeholder; onEvent treats any negative code as a click on
         // it.
         placeholder.setListener(this, -1);
      }

      this.add(placeholder, -1);
   }

   private boolean isPlaceholder() {
      // Uses an exact class comparison, so a subclass of TextBoxButton is not taken for the
      // placeholder; the text must also equal the title.
      if (this.childCount() == 1 && this.getChild(0).getClass() == TextBoxButton.class) {
         TextLabel label = (TextLabel)this.getChild(0);
         return this.title.equals(label.describe());
      } else {
         return false;
      }
   }

   /**
    * Sets an entry's icon and listener code. Kinds 2 to 6 pick a category icon, and any other kind
    * falls back to fallbackFolder with code 1. Image and video icons use ratio 2.0, the rest 1.5.
    */
   private void applyFolderIcon(ImageButton button, int kind) {
      switch(kind) {
      case 2:
         button.setImageFile(this.imageFolder);
         button.setListener(this, 2);
         button.setRatio(2.0F, 2.0F);
         return;
      case 3:
         button.setImageFile(this.videoFolder);
         button.setListener(this, 3);
         button.setRatio(2.0F, 2.0F);
         return;
      case 4:
         button.setImageFile(this.audioFolder);
         button.setListener(this, 4);
         button.setRatio(1.5F, 1.5F);
         return;
      case 5:
         button.setImageFile(this.textFolder);
         button.setListener(this, 5);
         button.setRatio(1.5F, 1.5F);
         return;
      case 6:
         button.setImageFile(this.documentFolder);
         button.setListener(this, 6);
         button.setRatio(1.5F, 1.5F);
         return;
      default:
         button.setImageFile(this.fallbackFolder);
         button.setListener(this, 1);
         button.setRatio(1.5F, 1.5F);
      }
   }

   /**
    * Builds an unattached button for one file. The extension is tested against the image, video,
    * audio and text tables in that order, and the first match sets the icon. For "Clip.MKV" the
    * extension lower-cases to "mkv", misses the image table and matches the video one, so
    * applyFolderIcon(entry, 3) runs.
    */
   public Button createEntry(File file, Button anchor, int source) {
      String name;
      // Lower-casing lets "PNG" and "png" hit the same case; a name with no extension gives null
      // and skips every table.
      String extension = StringUtils.toLowerCaseOrNull(FileUtils.getExtension(name = file.getName()));
      ImageButton entry = new ImageButton();
      // the mime type only decides which icon the entry gets
      String mimeType;
      if (extension != null) {
         String key;
         // Each case constant is the String hashCode of the extension it tests, and the equals
         // check inside each case guards against other strings with the same hash.
         switch((key = extension).hashCode()) {
         case 97669:
            if (key.equals("bmp")) {
               mimeType = "image/bmp";
            } else {
               mimeType = null;
            }
            break;
         case 102340:
            if (key.equals("gif")) {
               mimeType = "image/gif";
            } else {
               mimeType = null;
            }
            break;
         case 104085:
            if (key.equals("ico")) {
               mimeType = "image/x-icon";
            } else {
               mimeType = null;
            }
            break;
         case 105441:
            if (key.equals("jpg")) {
               mimeType = "image/jpeg";
            } else {
               mimeType = null;
            }
            break;
         case 111145:
            if (key.equals("png")) {
               mimeType = "image/png";
            } else {
               mimeType = null;
            }
            break;
         case 114276:
            if (key.equals("svg")) {
               mimeType = "image/svg+xml";
            } else {
               mimeType = null;
            }
            break;
         case 114833:
            if (key.equals("tif")) {
               mimeType = "image/tiff";
            } else {
               mimeType = null;
            }
            break;
         case 3645340:
            if (key.equals("webp")) {
               mimeType = "image/webp";
            } else {
               mimeType = null;
            }
            break;
         default:
            mimeType = null;
         }

         if (mimeType != null) {
            this.applyFolderIcon(entry, 2);
         } else {
            // Reached only when the image table missed.
            switch((key = extension).hashCode()) {
            case 52316:
               if (key.equals("3gp")) {
                  mimeType = "video/3gpp";
               } else {
                  mimeType = null;
               }
               break;
            case 96884:
               if (key.equals("asf")) {
                  mimeType = "application/vnd.ms-asf";
               } else {
                  mimeType = null;
               }
               break;
            case 96980:
               if (key.equals("avi")) {
                  mimeType = "video/avi";
               } else {
                  mimeType = null;
               }
               break;
            case 101488:
               if (key.equals("flv")) {
                  mimeType = "video/x-flv";
               } else {
                  mimeType = null;
               }
               break;
            case 103932501:
               if (key.equals("mjpeg")) {
                  mimeType = "video/x-motion-jpeg";
               } else {
                  mimeType = null;
               }
               break;
            case 108184:
               if (key.equals("mkv")) {
                  mimeType = "video/x-matroska";
               } else {
                  mimeType = null;
               }
               break;
            case 108308:
               if (key.equals("mov")) {
                  mimeType = "video/quicktime";
               } else {
                  mimeType = null;
               }
               break;
            case 108273:
               if (key.equals("mp4")) {
                  mimeType = "video/mp4";
               } else {
                  mimeType = null;
               }
               break;
            case 3358085:
               if (key.equals("mpeg")) {
                  mimeType = "video/mpeg";
               } else {
                  mimeType = null;
               }
               break;
            case 108324:
               if (key.equals("mpg")) {
                  mimeType = "video/mpeg";
               } else {
                  mimeType = null;
               }
               break;
            case 3298980:
               if (key.equals("m2ts")) {
                  mimeType = "video/mp2t";
               } else {
                  mimeType = null;
               }
               break;
            case 116937:
               if (key.equals("vob")) {
                  mimeType = "video/dvd";
               } else {
                  mimeType = null;
               }
               break;
            case 117856:
               if (key.equals("wmv")) {
                  mimeType = "video/x-ms-wmv";
               } else {
                  mimeType = null;
               }
               break;
            case 3504679:
               if (key.equals("rmvb")) {
                  mimeType = "application/vnd.rn-realmedia-vbr";
               } else {
                  mimeType = null;
               }
               break;
            case 3643:
               if (key.equals("rm")) {
                  mimeType = "application/vnd.rn-realmedia";
               } else {
                  mimeType = null;
               }
               break;
            case 3645337:
               if (key.equals("webm")) {
                  mimeType = "video/webm";
               } else {
                  mimeType = null;
               }
               break;
            case 3711:
               if (key.equals("ts")) {
                  mimeType = "video/MP2T";
               } else {
                  mimeType = null;
               }
               break;
            case 109967:
               if (key.equals("ogg")) {
                  mimeType = "application/ogg";
               } else {
                  mimeType = null;
               }
               break;
            default:
               mimeType = null;
            }

            if (mimeType != null) {
               this.applyFolderIcon(entry, 3);
            } else {
               switch((key = extension).hashCode()) {
               case 96323:
                  if (key.equals("aac")) {
                     mimeType = "audio/aac";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 96337:
                  if (key.equals("ac3")) {
                     mimeType = "audio/ac3";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 96790:
                  if (key.equals("ape")) {
                     mimeType = "audio/ape";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 106447:
                  if (key.equals("m3u")) {
                     mimeType = "audio/mpegurl";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 106458:
                  // "m4a" is given a video type string but sits in the audio table, so it still
                  // gets the audio icon.
                  if (key.equals("m4a")) {
                     mimeType = "video/mp4";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 108104:
                  if (key.equals("mid")) {
                     mimeType = "audio/midi";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 108272:
                  if (key.equals("mp3")) {
                     mimeType = "audio/mp3";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 109961:
                  if (key.equals("oga")) {
                     mimeType = "audio/ogg";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 117484:
                  if (key.equals("wav")) {
                     mimeType = "audio/wav";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 3145576:
                  if (key.equals("flac")) {
                     mimeType = "audio/flac";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 3299913:
                  if (key.equals("m3u8")) {
                     mimeType = "audio/mpegurl";
                  } else {
                     mimeType = null;
                  }
                  break;
               case 3418175:
                  if (key.equals("opus")) {
                     mimeType = "audio/opus";
                  } else {
                     mimeType = null;
                  }
                  break;
               default:
                  mimeType = null;
               }

               if (mimeType != null) {
                  this.applyFolderIcon(entry, 4);
               } else {
                  switch((key = extension).hashCode()) {
                  case 96897:
                     if (key.equals("ass")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 98819:
                     if (key.equals("css")) {
                        mimeType = "text/css";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 98822:
                     if (key.equals("csv")) {
                        mimeType = "text/csv";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 103649:
                     if (key.equals("htm")) {
                        mimeType = "text/html";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 107332:
                     if (key.equals("log")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 114165:
                     if (key.equals("srt")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 114177:
                     if (key.equals("ssa")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 115312:
                     if (key.equals("txt")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 118807:
                     if (key.equals("xml")) {
                        mimeType = "text/xml";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 3059492:
                     if (key.equals("conf")) {
                        mimeType = "text/plain";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 3213227:
                     if (key.equals("html")) {
                        mimeType = "text/html";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 3401:
                     if (key.equals("js")) {
                        mimeType = "application/javascript";
                     } else {
                        mimeType = null;
                     }
                     break;
                  case 3271912:
                     if (key.equals("json")) {
                        mimeType = "application/json";
                     } else {
                        mimeType = null;
                     }
                     break;
                  default:
                     mimeType = null;
                  }

                  if (mimeType != null) {
                     this.applyFolderIcon(entry, 5);
                  } else if (extension.startsWith("v2pLFN".toLowerCase(Locale.ENGLISH))) {
                     this.applyFolderIcon(entry, 3);
                  }
               }
            }
         }
      }

      // No table matched, or there was no extension, so the entry gets the default icon and
      // listener code 1.
      if (entry.imageFile == null) {
         this.applyFolderIcon(entry, 1);
      }

      entry.alignment = 35;
      entry.setToolTip(file.getAbsolutePath());
      ((Button)entry).tag = file;
      entry.style.setBorderAndColor(0, 1193046);
      // The label is the bare file name, while the tooltip set above carries the full absolute
      // path.
      entry.setTextAndRefresh(name, true, true);
      return entry;
   }

   // Entries are sorted by lower-case name; a miss returns -(insertion index) - 1.
   public final int indexOfFile(File file) {
      // Scans from the last child backward and stops at the first entry whose lower-case name
      // sorts at or before the target's.
      int index = this.childCount();

      while(true) {
         --index;
         if (index < 0) {
            return -1;
         }

         File current;
         // A child with no File in its tag ends the scan with -1, which addFile turns into slot 0.
         if ((current = fileOf((Button)this.getChild(index))) == null) {
            return -1;
         }

         int order;
         // The comparison ignores case: for target "B.txt", an entry "c.txt" gives a positive
         // order and the scan moves toward index 0.
         if ((order = current.getName().toLowerCase().compareTo(file.getName().toLowerCase())) <= 0) {
            // A matching name with a different path, such as the same name in another folder, is
            // not a hit.
            if (order == 0 && current.equals(file)) {
               return index;
            }

            // Returns -(index + 1) - 1, so the new entry goes right after this one. With children
            // a, c, d and target b, the scan stops at a (index 0) and returns -2, which addFile
            // turns into slot 1. Distinct Files with equal lower-case names also end here and sit
            // side by side.
            return 0 - index - 2;
         }
      }
   }

   /**
    * Writes the entry count, then one path per entry from the last child to the first; a queue
    * showing only the placeholder writes just 0.
    */
   public final void saveTo(ValueWriter writer) {
      if (this.isPlaceholder()) {
         writer.writeInt(0);
      } else {
         writer.writeInt(this.childCount());
         int index = this.childCount();

         while(true) {
            --index;
            if (index < 0) {
               return;
            }

            writer.writeString(fileOf((Button)this.getChild(index)).getPath());
         }
      }
   }

   /**
    * Drops every entry and leaves only the placeholder; a queue already showing the placeholder is
    * left as it is.
    */
   public final void refresh4() {
      if (!this.isPlaceholder()) {
         this.removeAll();
         this.reload();
         this.markDirtyFrom(this);
      }
   }

   /**
    * Applies a mapping from old Files to new ones. An entry whose mapped value is null is removed;
    * otherwise its tag becomes the mapped File. A null mapping or a queue showing only the
    * placeholder does nothing.
    */
   public final void syncWith(IntList replacements) {
      if (replacements != null) {
         if (!this.isPlaceholder()) {
            // Walking backward keeps the lower indices valid after removeAt.
            int index = this.childCount();

            while(true) {
               --index;
               if (index < 0) {
                  return;
               }

               Button entry;
               int position;
               if ((position = replacements.indexOf((File)(entry = (Button)this.getChild(index)).tag)) >= 0) {
                  if (replacements.valueAt(position) == null) {
                     this.removeAt(index);
                  } else {
                     // Only the tag changes; the label, tooltip, icon and sort position stay as
                     // createEntry made them.
                     entry.tag = replacements.valueAt(position);
                  }
               }
            }
         }
      }
   }

   /**
    * The placeholder is not an entry, so an empty queue reports 0 even though it has one child.
    */
   public final int count() {
      return this.isPlaceholder() ? 0 : this.childCount();
   }

   /**
    * Callers should pass an index below count(), since that count excludes the placeholder.
    */
   public final File fileAt(int index) {
      return fileOf((Button)this.getChild(index));
   }

   /**
    * If the file is already listed, its entry is activated and false is returned. Otherwise the
    * new entry goes into the slot that indexOfFile encoded, and true is returned.
    */
   public boolean addFile(File file, Button anchor, boolean refreshEntry, int source) {
      int index;
      if ((index = this.indexOfFile(file)) >= 0) {
         ViewHelper.activateIfReady(this.getChild(index));
         return false;
      } else {
         Button entry;
         if ((entry = this.createEntry(file, anchor, source)) == null) {
            return false;
         } else {
            FileQueue queue = this;
            // The placeholder is removed before inserting; indexOfFile returned -1 for it, so the
            // entry lands at slot 0 of the now-empty list.
            if (this.isPlaceholder()) {
               queue.removeAt(0);
            }

            // Turns the encoded miss back into a slot: -1 gives 0 and -(k + 2) gives k + 1.
            this.add(entry, 0 - index - 1);
            // Only a visible entry becomes current.
            if (entry.visible) {
               this.currentItem = entry;
            }

            // Batch callers such as onGestureEvent pass false for all but one file, so only one
            // refresh runs.
            if (refreshEntry) {
               entry.refresh();
            }

            return true;
         }
      }
   }

   /**
    * Clears currentItem before the removal so that it never points at a detached button.
    */
   public boolean removeFile(File file, Button anchor, boolean refreshFirst) {
      int index;
      if ((index = this.indexOfFile(file)) < 0) {
         return false;
      } else {
         Button entry = (Button)this.getChild(index);
         FileQueue queue = this;
         if (this.currentItem == entry) {
            queue.currentItem = null;
         }

         this.removeAt(index);
         // Removing the last entry restores the placeholder, which also makes sure child 0 exists
         // for the refresh below.
         if (this.childCount() == 0) {
            this.reload();
         }

         if (refreshFirst) {
            this.getChild(0).refresh();
         }

         return true;
      }
   }

   /**
    * Removes the current entry, if there is one, and returns false when nothing is selected.
    */
   public final boolean removeEntry(Button anchor) {
      return fileOf(this.currentItem) == null ? false : this.removeFile(fileOf(this.currentItem), anchor, true);
   }

   @Override
   public boolean onGestureEvent(DispatchEvent event) {
      // A non-bubbling event is reported as handled without doing anything.
      if (event.bubbles) {
         ObjectList2 files;
         // The event data is read as a list of Files; a null or empty list is reported as not
         // handled.
         if ((files = (ObjectList2)event.data) == null || files.isEmpty()) {
            return false;
         } else {
            // Adds files from the last one down to index 1 without a refresh, then index 0 with
            // one. For files [x, y, z] the calls run z, y, then x, so the last new visible entry
            // becomes currentItem.
            int index = files.size();

            while(true) {
               --index;
               if (index <= 0) {
                  // Source code 2 is passed for every dropped file.
                  this.addFile((File)files.get(0), this.currentItem, true, 2);
                  return true;
               }

               this.addFile((File)files.get(index), this.currentItem, false, 2);
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Reads the File stored in a button's tag, and returns null for a null button.
    */
   protected static File fileOf(Button entry) {
      return entry == null ? null : (File)entry.tag;
   }

   public final File currentFile() {
      return fileOf(this.currentItem);
   }

   /**
    * Receives clicks from the buttons this class registered itself on; data is the code that was
    * given to setListener.
    */
   @Override
   public final void onEvent(int type, Object source, Object data) {
      Button item = (Button)source;
      Integer kind;
      // Among this class's buttons, only the placeholder uses a negative code, and it gets a
      // listener only when parent2 is non-null.
      if ((kind = (Integer)data) < 0) {
         this.parent2.fire(0, -1, -1);
      } else {
         // A click on any entry, whatever its category code, makes that entry the current item.
         this.currentItem = item;
      }
   }
}
