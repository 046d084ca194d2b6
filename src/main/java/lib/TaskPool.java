/*
 * Runs tasks on a fixed set of daemon worker threads that share one bounded queue of (id, task,
 * detached) entries. submit assigns an id and enqueues. Each worker in run takes an entry and
 * executes it. A detached task's failure is only logged. Any other task gets a result entry under
 * its id in the lock table, holding the exception or null, and waiters are woken. awaitAll waits
 * on that same table until every given id has a result, removes the results and rethrows a failure
 * if one is found. shutdown clears running and wakes the waiters; workers check running only
 * between tasks.
 */
package lib;

public class TaskPool implements Runnable
{
   private final Deque2 queue;
   /**
    * Maps a task id to a MapEntry of task and exception. It is also the monitor that workers
    * notify and awaitAll waits on.
    */
   private final Grid lock;
   /**
    * Also serves as the monitor that guards submitCount.
    */
   public final Thread[] threads;
   private boolean running;
   /**
    * The last id handed out by submit.
    */
   private int submitCount;

   public TaskPool(int threadCount, String name, int priority, int capacity)
   {
      this.running = true;
      this.submitCount = 0;

      if (capacity <= 0)
      {
         // A non-positive capacity means an unbounded queue.
         capacity = Integer.MAX_VALUE;
      }

      if (threadCount <= 0)
      {
         // For example, 8 processors with a capacity of 4 gives 4 threads.
         threadCount = MathUtils.min(SystemInfo.getProcessorCount(), capacity);
      }

      if (StringUtils.isEmpty(name))
      {
         name = FileUtils.getExtension(Concurrency.getCallerClassName());
      }

      // Threads are named like TaskPool_<name>_0.
      String s = this.getClass().getSimpleName().concat("_").concat(name);
      this.queue = new QueueStore(true, capacity);
      this.lock = new BucketTable(2, MathUtils.min(capacity, 32));
      this.threads = new Thread[threadCount];

      // Each thread is started here, so workers begin taking from the queue while the constructor
      // is still running.
      while (--threadCount >= 0)
      {
         this.threads[threadCount] = new Thread(this, s.concat("_").concat(Integer.toString(threadCount)));

         // A non-positive priority keeps the priority inherited from the creating thread.
         if (priority > 0)
         {
            this.threads[threadCount].setPriority(priority);
         }

         // Daemon threads do not keep the JVM alive.
         this.threads[threadCount].setDaemon(true);
         this.threads[threadCount].start();
      }
   }

   public TaskPool()
   {
      this(0, null, 0, 0);
   }

   public final void shutdown()
   {
      if (this.running)
      {
         this.running = false;

         // Waking waiters lets awaitAll see running cleared and return false instead of blocking
         // forever.
         synchronized (this.lock)
         {
            this.lock.notifyAll();
         }
      }
   }

   public final int submit(Task task, boolean detached)
   {
      int id;

      synchronized (this.threads)
      {
         ++this.submitCount;

         // Incrementing past Integer.MAX_VALUE gives a negative number, so the counter restarts at
         // 0. Ids then run 1 up to MAX_VALUE, then 0, 1 and so on.
         if (this.submitCount < 0)
         {
            this.submitCount = 0;
         }

         id = this.submitCount;
      }

      TripleEntry tripleentry = new TripleEntry(Integer.valueOf(id), task, Boolean.valueOf(detached));
      // Returns -1 when the queue rejects the entry. A detached task never gets a result entry, so
      // its id cannot be awaited.
      return this.queue.offer(tripleentry) ? id : -1;
   }

   private Exception getFailure(int id)
   {
      // Removes the result and returns its exception, or null on success. The id's result must
      // already be present, or the cast value is null and the field access fails.
      return (Exception)((MapEntry)this.lock.remove(Integer.valueOf(id))).value;
   }

   public final boolean awaitAll(int[] ids, int count) throws InterruptedException
   {
      try
      {
         if (this.running)
         {
            int i;

            synchronized (this.lock)
            {
               // The scan runs from index count-1 down to 0 while holding the monitor; wait
               // releases it so workers can post results.
               i = count;

               while (true)
               {
                  if (--i < 0)
                  {
                     break;
                  }

                  // Wait for a result, then check the same id again
                  if (!this.lock.containsKey(ids[i]))
                  {
                     if (!this.running)
                     {
                        return false;
                     }

                     this.lock.wait(0L);
                     ++i;
                  }
               }

               // Results are collected outside the lock, again from the end.
               i = count;
            }

            while (true)
            {
               if (--i >= 0)
               {
                  Exception exception;

                  if ((exception = this.getFailure(ids[i])) == null)
                  {
                     continue;
                  }

                  // Results at higher indices were already removed by getFailure. This removes the
                  // ones below the failing index so they do not stay in the table.
                  int j = i;
                  int[] remaining = ids;
                  TaskPool taskpool = this;

                  while (--j >= 0)
                  {
                     taskpool.lock.remove(Integer.valueOf(remaining[j]));
                  }

                  throw exception;
               }

               return true;
            }
         }

         return false;
      }
      catch (InterruptedException e)
      {
         // An interrupt during the wait raises AssertionError if assertions are enabled; otherwise
         // the call returns false.
         assert false;
         return false;
      }
      catch (Throwable throwable)
      {
         // rethrow passes the task's own exception, checked or not, to the caller unchanged.
         throw rethrow(throwable);
      }
   }

   public final boolean awaitAll(ObjectList2 ids)
   {
      try
      {
         if (this.running)
         {
            synchronized (this.lock)
            {
               int i = ids.size();

               while (true)
               {
                  if (--i < 0)
                  {
                     break;
                  }

                  // Wait for a result, then check the same id again
                  if (!this.lock.containsKey((Integer)ids.get(i)))
                  {
                     if (!this.running)
                     {
                        return false;
                     }

                     this.lock.wait(0L);
                     ++i;
                  }
               }
            }

            int j = ids.size();

            while (true)
            {
               if (--j >= 0)
               {
                  Exception exception;

                  if ((exception = this.getFailure(((Integer)ids.get(j)).intValue())) == null)
                  {
                     continue;
                  }

                  TaskPool taskpool = this;

                  // Removes every id, including ones getFailure already removed.
                  for (int k = ids.size(); --k >= 0;)
                  {
                     taskpool.lock.remove((Integer)ids.get(k));
                  }

                  throw exception;
               }

               return true;
            }
         }

         return false;
      }
      catch (InterruptedException e)
      {
         assert false;
         return false;
      }
      catch (Throwable throwable)
      {
         throw rethrow(throwable);
      }
   }

   /**
    * Subclasses may override how a worker gets its next entry.
    */
   protected TripleEntry takeTask(Deque2 queue) throws InterruptedException
   {
      return (TripleEntry)queue.getAt(0L);
   }

   public void run()
   {
      try
      {
         while (this.running)
         {
            TripleEntry tripleentry = this.takeTask(this.queue);
            KeyValue keyvalue;

            try
            {
               ((Task)tripleentry.value).execute();
               // A null result marks success.
               keyvalue = null;
            }
            catch (Exception exception)
            {
               keyvalue = new MapEntry((Task)tripleentry.value, exception);
            }

            // For a detached task, a failure is logged at level 4 with the task's class name and a
            // success leaves no trace.
            if (((Boolean)tripleentry.third).booleanValue())
            {
               if (keyvalue != null)
               {
                  Log.log((byte)4, ((Task)keyvalue.key).getClass().getName(), keyvalue.value);
               }
            }
            else
            {
               if (keyvalue == null)
               {
                  // Success is still recorded, with a null exception, so awaitAll finds the id
                  // present.
                  keyvalue = new MapEntry((Task)tripleentry.value, null);
               }

               synchronized (this.lock)
               {
                  this.lock.put((Integer)tripleentry.key, keyvalue);
                  // Wakes all waiters because each may be waiting on a different id.
                  this.lock.notifyAll();
               }
            }
         }
      }
      catch (InterruptedException e)
      {
         // An interrupt from takeTask ends this worker.
         ;
      }

      this.queue.clear();
      this.lock.copy3();
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
