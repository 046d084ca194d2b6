/*
 * A button for one file-backed timeline item that carries a width, a shared group number and a map
 * of style codes to position lists drawn as tick marks. An item is built directly or read back
 * from a ValueReader as path, width and pair map, and writeTo emits those three in the same order.
 * resolveOwner gives items that use the same file one shared number and group list. The label is
 * built lazily by updateDescriptor and cached, and a second label line doubles the measured
 * height.
 */
package lib;

import java.io.File;
import java.util.Map;

public abstract class TypeEntry extends Button {
   private final File file;
   public final SortedMap entries;
   public ObjectList2 group;
   public int index;
   public int width;
   private String descriptor;
   private String simpleName;

   /**
    * The layer itself is returned on a matching code without checking requireEnabled; otherwise
    * the first matching group item in iteration order wins, with disabled ones skipped when
    * requireEnabled is set, and null means no group or no match.
    */
   public static Layer findMatch(Layer layer, int typeCode, boolean requireEnabled) {
      if (layer.getTypeCode() == typeCode) {
         return layer;
      } else if (layer.group == null) {
         return null;
      } else {
         for (Layer match : (Iterable<Layer>) layer.group.items()) {
            if (match.getTypeCode() == typeCode) {
               if (requireEnabled) {
                  if (match.isEnabled()) {
                     return match;
                  }
               } else {
                  return match;
               }
            }
         }

         return null;
      }
   }

   public TypeEntry(File file, int width, int index, ObjectList2 group) {
      this.entries = new FlexMap();
      // getTypeCode is a subclass override called during construction, so it must not rely on
      // subclass fields that are set later.
      this.setCaption(Character.toString((char)this.getTypeCode()));
      this.file = file;
      this.width = width;
      this.index = index;
      this.group = group;
   }

   public TypeEntry(ValueReader reader, IntList list) {
      this.entries = new FlexMap();
      this.setCaption(Character.toString((char)this.getTypeCode()));
      // Fields are read in the order writeTo writes them: path, width, then the pair map.
      File file = new File(reader.readString(-1));
      if (list != null) {
         int index = list.indexOf((Object)file);
         // An equal File already in the list is reused in place of the newly built one.
         if (index >= 0) {
            file = (File)list.valueAt(index);
         }
      }

      this.file = file;
      this.width = reader.readInt();
      // Index 0 and a null group mark the item as unassigned until resolveOwner runs.
      this.index = 0;
      this.group = null;
      reader.readPairMap(this.entries, -1, -1);
   }

   // Shares the index and group of another clip that uses the same file, or starts a new group
   public void resolveOwner(MediaTrack track) {
      // Only index 0 triggers a search, so an item given -1 or a positive number is never
      // reassigned here.
      if (this.index == 0) {
         int typeCode = track.childCount();

         // Tracks and their clips are scanned from last to first, and the first other clip with an
         // equal File decides the outcome.
         while(--typeCode >= 0) {
            TimelineTrack timeline = track.getItem(typeCode).getBody();
            int clipIndex = timeline.childCount();

            while(--clipIndex >= 0) {
               Layer clip = timeline.getClip(clipIndex);
               if (clip != this && clip.getFile().equals(this.file)) {
                  // A partner with index 0 or -1 has no group, so both get a fresh sequence number
                  // and a new two-member group; otherwise this item joins the partner's group.
                  if (((TypeEntry)clip).index <= 0) {
                     this.index = track.nextSequence();
                     this.group = new ObjectList();
                     this.group.add((Layer)this).add(clip);
                     ((TypeEntry)clip).index = this.index;
                     clip.group = this.group;
                     // The partner's label embeds its index, so it must be rebuilt after the index
                     // changes.
                     clip.updateDescriptor();
                  } else {
                     this.index = ((TypeEntry)clip).index;
                     this.group = clip.group;
                     this.group.add((Layer)this);
                  }

                  this.updateDescriptor();
                  return;
               }
            }
         }

         // With no partner, a Clip starts its own one-member group, and any other type gets -1,
         // which also stops later searches.
         if (this instanceof Clip) {
            this.index = track.nextSequence();
            this.group = new ObjectList();
            this.group.add((Layer)this);
         } else {
            this.index = -1;
         }
      }
   }

   public void writeTo(ValueWriter writer) {
      writer.writeString(this.file.getAbsolutePath());
      writer.writeInt(this.width);
      writer.writeEntries(this.entries);
   }

   @Override
   public boolean isLongPressEnabled() {
      return true;
   }

   @Override
   public Appearance createStyle() {
      // Margin and padding are added on top of the inherited style, along with a one-pixel border
      // in a fixed colour.
      return super.createStyle().setMargin(0, 2, 0, 0, false).setPadding(2, 2, 2, 2, false).setBorderAndColor(1, 1193046);
   }

   public File getFile() {
      return this.file;
   }

   public abstract String getTypeArgument();

   public abstract int getTypeCode();

   public abstract long getSpan();

   public abstract boolean isHidden();

   public abstract boolean isFixed();

   public abstract boolean isVisible();

   @Override
   public void paintContent(Canvas savedState) {
      // The canvas font is swapped for the style font and put back before the bars are drawn.
      Object savedState2 = savedState.getHandle();
      savedState.attach(this.style.getFont());
      // A selected item gets a filled rectangle in the border colour, after which the previous
      // canvas style is restored.
      if (this.isSelected()) {
         int state = savedState.getState();
         savedState.setStyle(this.style.borderColor);
         savedState.setThickness(this.style.borderSize + 2);
         savedState.fillRect(0, 0, this.paddedBounds.width, this.paddedBounds.height);
         savedState.setStyle(state);
      }

      savedState.moveTo(this.paddedBounds.width, this.paddedBounds.height);
      savedState.drawString(this.getDescriptor(), 0, 0);
      if (this.getSimpleName2() != null) {
         // The second line is shifted down by one line height, matching the doubled height from
         // measureHeight.
         savedState.translate(0.0D, savedState.getHeight());
         savedState.drawString(this.getSimpleName2(), 0, 0);
      }

      savedState.attach(savedState2);
      this.drawBars(savedState, true, (double)this.paddedBounds.width, this.paddedBounds.height, this.getSpan());
   }

   public void setWidth(int width, boolean unused) {
      this.width = width;
   }

   public final String getDescriptor() {
      // The label is cached until updateDescriptor runs again, as resolveOwner does after it
      // changes the index.
      if (this.descriptor == null) {
         this.updateDescriptor();
      }

      return this.descriptor;
   }

   private String getSimpleName2() {
      // The check is on descriptor because simpleName may legitimately stay null.
      if (this.descriptor == null) {
         this.updateDescriptor();
      }

      return this.simpleName;
   }

   protected void updateDescriptor() {
      CharBuffer buffer = new CharBuffer(256);
      // For a non-Clip item with index 3, type code 'c', argument "a" and file "f.wav", the label
      // becomes "[3c][a]f.wav".
      buffer.appendRepeat('[', 1).append(Integer.toString(this.index)).appendRepeat((char)this.getTypeCode(), 1);
      if (this instanceof Clip) {
         buffer.append(((Clip)this).index2);
      }

      buffer.appendRepeat(']', 1);
      if (this.getTypeArgument() != null) {
         buffer.appendRepeat('[', 1).append(this.getTypeArgument()).appendRepeat(']', 1);
      }

      // For these two codes the label ends with the formatted span, and the file name moves to the
      // second line.
      if (this.getTypeCode() != 118 && this.getTypeCode() != 97) {
         buffer.append(this.getFile().getName());
         this.descriptor = buffer.toString();
         this.simpleName = null;
      } else {
         Bytes.formatTime((int)this.getSpan(), ":", ".", buffer);
         this.descriptor = buffer.toString();
         this.simpleName = this.getFile().getName();
      }

   }

   @Override
   protected int measureWidth(Canvas2 source, int x, int y, int width, int height) {
      source.configure(this.style.getFont());
      // The reported width is just the font's line height.
      return source.getHeight();
   }

   @Override
   protected int measureHeight(Canvas2 source, int x, int y, int width, int height) {
      source.configure(this.style.getFont());
      if (this.getSimpleName2() == null) {
         return source.getHeight();
      } else {
         return source.getHeight() << 1;
      }
   }

   public void visit(ScaleNumber target) {
      this.entries.copy2();
      // The target copies its data into entries, and layout is then propagated from this button.
      target.copyTo(this.entries);
      this.propagateLayout(this, null);
   }

   public final void accept(ScaleNumber target) {
      target.addAll(this.entries);
   }

   public final void drawBars(Canvas s, boolean condition, double scale, int height, long total) {
      int count;
      ObjectList2 value;
      int x;
      if (condition) {
         // Each key is a style code and each value is a list of Long positions, scaled by x =
         // scale * position / total; with scale 200, position 50 and total 100, x is 100.
         for (Map.Entry entry : (Iterable<Map.Entry>) this.entries.keys()) {
            value = (ObjectList2)entry.getValue();
            s.setStyle((Integer)entry.getKey());
            count = value.size();

            while(--count >= 0) {
               x = (int)(scale * ((Long)value.get(count)).longValue() / total);
               // With the flag set, the two slanted strokes meet the centre line at half height
               // from the top, so the mark is wider at the top; the other branch widens it at the
               // bottom.
               s.drawLine(x - 1, 0, x, height / 2);
               s.drawLine(x, 0, x, height);
               s.drawLine(x + 1, 0, x, height / 2);
            }
         }
      } else {
         for (Map.Entry entry : (Iterable<Map.Entry>) this.entries.keys()) {
            value = (ObjectList2)entry.getValue();
            s.setStyle((Integer)entry.getKey());
            count = value.size();

            while(--count >= 0) {
               x = (int)(scale * ((Long)value.get(count)).longValue() / total);
               s.drawLine(x, height / 2, x - 1, height);
               s.drawLine(x, 0, x, height);
               s.drawLine(x, height / 2, x + 1, height);
            }
         }
      }

   }

   public abstract void accumulate(int code, PlayerView view, Button source);
}
