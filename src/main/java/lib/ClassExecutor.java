/*
 * Keeps at most one executor per owner class in a static map guarded by the map's own lock, and
 * creates each one on first request. A null owner is filed under ClassExecutor itself. Each worker
 * waits for queued entries. An idle worker removes its executor from the map before shutting it
 * down, so a later forClass call for the same owner builds a fresh one.
 */
package lib;

public class ClassExecutor extends TaskPool implements Task
{
   private static SortedMap instances = new FlexMap();
   private final Class ownerClass;

   private static ClassExecutor getOrCreate(Class owner)
   {
      if (owner == null)
      {
         owner = ClassExecutor.class;
      }

      synchronized (instances)
      {
         ClassExecutor classexecutor = (ClassExecutor)instances.get(owner);

         if (classexecutor == null)
         {
            classexecutor = new ClassExecutor(owner);
            instances.put(owner, classexecutor);
         }

         return classexecutor;
      }
   }

   public static ClassExecutor forClass(Class owner)
   {
      return getOrCreate(owner);
   }

   private ClassExecutor(Class owner)
   {
      super(-1, owner.getSimpleName(), -1, -1);
      this.ownerClass = owner;
   }

   @Override
   protected final TripleEntry takeTask(Deque2 queue) throws InterruptedException
   {
      TripleEntry tripleentry;

      // After a minute without work the executor unregisters and stops itself
      if ((tripleentry = (TripleEntry)queue.getAt(60000L)) == null)
      {
         synchronized (instances)
         {
            instances.remove(this.ownerClass);
         }

         super.shutdown();
         // Hands back an entry of 0, this executor and TRUE in place of a queued one.
         return new TripleEntry(0, this, Boolean.TRUE);
      }
      else
      {
         return tripleentry;
      }
   }

   @Override
   public final void execute()
   {
   }
}
