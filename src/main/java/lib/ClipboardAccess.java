/*
 * Implements Canvas2's readLine and writeLine over the system clipboard, fetched from the given
 * Toolkit on each call, and exchanges plain text only.
 */
package lib;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

final class ClipboardAccess implements Canvas2 {
   private final Toolkit toolkit;

   ClipboardAccess(final Toolkit kit) {
      this.toolkit = kit;
   }

   @Override
   public final String readLine() throws UnsupportedFlavorException, IOException {
      final Transferable contents;
      // Returns null when the clipboard is empty or holds no string flavor, rather than throwing.
      if ((contents = this.toolkit.getSystemClipboard().getContents(null)) != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
         return (String) contents.getTransferData(DataFlavor.stringFlavor);
      }

      return null;
   }

   @Override
   public final void writeLine(final String line) {
      final StringSelection value;

      value = new StringSelection(line);
      // A null owner means no callback when the contents are later replaced.
      this.toolkit.getSystemClipboard().setContents(value, null);
   }
}
