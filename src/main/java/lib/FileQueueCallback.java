/*
 * Forwards file events into a queue: a non-negative index enqueues the source file with its label,
 * and any index below -1 refreshes the queue's first child.
 */
package lib;

import java.io.File;

public final class FileQueueCallback implements EventListener {
   private FileQueue queue;

   public FileQueueCallback(FileQueue queue) {
      this.queue = queue;
   }

   @Override
   public final void onEvent(int index, Object source, Object data) {
      File file = (File)source;
      TextLabel label = (TextLabel)data;
      FileQueueCallback callback = this;
      if (index != -1) {
         if (index >= 0) {
            callback.queue.addFile(file, label, false, 0);
         } else {
            callback.queue.getChild(0).refresh();
         }
      }
   }
}
