/*
 * Base for a Runnable that start runs on the calling thread when priority is 0, or otherwise on a
 * new thread named by getThreadName. The started flag records whether it has been launched. stop
 * clears that flag and can also interrupt and join the thread.
 */
package lib;

public abstract class StoppableTask implements Runnable
{
   private boolean started;
   private Thread thread;

   public StoppableTask()
   {
      this.started = false;
   }

   public final boolean isStarted()
   {
      return this.started;
   }

   protected abstract String getThreadName();

   public void start(int priority, boolean daemon)
   {
      // A repeat start is skipped only while the earlier thread is still alive; otherwise a new
      // thread or an inline run begins.
      if (this.started && priority != 0 && this.thread.isAlive())
      {
         return;
      }

      this.started = true;

      // A priority of 0 runs the task on the calling thread
      if (priority == 0)
      {
         Thread.currentThread().setName(this.getThreadName());
         this.run();
      }
      else
      {
         this.thread = new Thread(this, this.getThreadName());

         // Negative priorities keep the priority the new thread inherits from the thread that
         // creates it.
         if (priority > 0)
         {
            Concurrency.setThreadPriority(this.thread, priority);
         }

         this.thread.setDaemon(daemon);
         this.thread.start();
      }
   }

   /**
    * Returns true only when the task was not started; an interrupted join is swallowed.
    */
   public boolean stop(boolean interrupt)
   {
      if (!this.started)
      {
         return true;
      }
      else
      {
         this.started = false;

         if (interrupt && this.thread != null)
         {
            this.thread.interrupt();

            try
            {
               this.thread.join();
            }
            catch (InterruptedException e)
            {
               ;
            }
         }

         return false;
      }
   }
}
