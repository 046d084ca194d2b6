/*
 * Static helpers for integer and float percentage arithmetic, for copying values and annotated
 * public fields, for setting thread priorities, and for splitting an index loop across a TaskPool.
 * runParallel cuts the range into step-aligned chunks and submits all but one of them to a pool as
 * RangeTask jobs. The calling thread runs the rest of the range itself, then waits on the
 * submitted ids. A caller that is itself a worker of the chosen pool is moved to the Concurrency
 * executor, so it never blocks on its own threads.
 */
package lib;

import java.lang.reflect.Field;

public class Concurrency
{
   private Concurrency()
   {
   }

   public static int divideRoundUp(int value, int divisor)
   {
      // Rounds the quotient up for positive inputs: 7 and 3 give 9 / 3 = 3.
      return (value + divisor - 1) / divisor;
   }

   public static int percentage(long part, long total)
   {
      // Truncates toward zero, so 1 of 3 gives 33; a total of 0 throws ArithmeticException.
      return (int)(part * 100L / total);
   }

   public static int percentageInt(int part, int total)
   {
      return percentage((long)part, (long)total);
   }

   public static int scaleIntByPercent(int value, int percent)
   {
      // Common percentages use shifts instead of a multiply, so 75 percent of 10 is 5 + 2 = 7.
      // Other values go through long so value * percent cannot overflow int first, e.g. 30 percent
      // of 10 is 3.
      switch (percent)
      {
         case 0:
            return 0;

         case 100:
            return value;

         case 50:
            return value >> 1;

         case 200:
            return value << 1;

         case 25:
            return value >> 2;

         case 125:
            return scaleIntByPercent(value, 100) + scaleIntByPercent(value, 25);

         case 75:
            return (value >> 1) + (value >> 2);

         case 175:
            return scaleIntByPercent(value, 100) + scaleIntByPercent(value, 75);

         case 150:
            return scaleIntByPercent(value, 100) + scaleIntByPercent(value, 50);

         case 400:
            return value << 2;

         default:
            return (int)((long)value * (long)percent / 100L);
      }
   }

   public static long scaleLongByPercent(long value, int percent)
   {
      switch (percent)
      {
         case 0:
            return 0L;

         case 100:
            return value;

         case 50:
            return value >> 1;

         case 200:
            return value << 1;

         case 25:
            return value >> 2;

         case 75:
            return (value >> 1) + (value >> 2);

         case 400:
            return value << 2;

         default:
            return value * (long)percent / 100L;
      }
   }

   public static float scaleFloatByPercent(float value, float percent)
   {
      // Only exact float matches on 25, 50 and 100 skip the multiply; any other percent, including
      // 0, takes the general formula.
      if (percent == 25.0F)
      {
         return value / 4.0F;
      }
      else if (percent == 50.0F)
      {
         return value / 2.0F;
      }
      else
      {
         return percent == 100.0F ? value : value * percent / 100.0F;
      }
   }

   public static Object copyValue(Object value)
   {
      // Each record class copies its slots through this method; a null value stays null.
      return value == null ? null : (value.getClass().isArray() ? ArrayUtils2.cloneArray(value) : ProgressTracker.deepCopy(value));
   }

   public static Object copyAnnotatedFields(Object source)
   {
      try
      {
         // Needs an accessible no-argument constructor. Only public fields, inherited ones
         // included, that carry Meta or ParamId are copied; other references are shared, and
         // fields without the annotations keep the new instance's defaults.
         Object object = source.getClass().newInstance();

         for (Field field : source.getClass().getFields())
         {
            if (field.isAnnotationPresent(Meta.class) || field.isAnnotationPresent(ParamId.class))
            {
               Class type = field.getType();

               if (type.isPrimitive())
               {
                  field.set(object, field.get(source));
               }
               else
               {
                  Object object1 = field.get(source);

                  if (object1 == null)
                  {
                     field.set(object, null);
                  }
                  else if (type.isArray())
                  {
                     field.set(object, ArrayUtils2.cloneArray(object1));
                  }
                  else if (Traversable.class.isAssignableFrom(type))
                  {
                     field.set(object, ProgressTracker.deepCopy(object1));
                  }
                  else
                  {
                     field.set(object, object1);
                  }
               }
            }
         }

         return object;
      }
      catch (Throwable throwable)
      {
         // Any failure, including checked reflection exceptions, escapes unchecked and unwrapped.
         throw rethrow(throwable);
      }
   }

   public static void setThreadPriority(Thread thread, int level)
   {
      // Levels of zero or below leave the priority as it is. With a group maximum of 10, level 5
      // gives (50 + 9) / 10 = 5; with a maximum of 5, level 3 gives (15 + 9) / 10 = 2.
      if (level <= 0)
      {
         return;
      }

      if (thread == null)
      {
         thread = Thread.currentThread();
      }

      // level is in tenths of the group's maximum priority, rounded up
      thread.setPriority((thread.getThreadGroup().getMaxPriority() * level + 10 - 1) / 10);
   }

   private static boolean awaitTasks(TaskPool pool, int[] ids)
   {
      // No ids means there is nothing to wait for; an interrupt during the wait returns false
      // instead of propagating.
      if (ids.length == 0)
      {
         return true;
      }
      else
      {
         try
         {
            return pool.awaitAll(ids, ids.length);
         }
         catch (InterruptedException e)
         {
            return false;
         }
      }
   }

   public static boolean runParallel(int from, int to, int step, TaskPool pool, EventListener body, Object arg, Object arg2, int chunks)
   {
      int i = to - from;

      if (i == 0)
      {
         return true;
      }
      else
      {
         // Without an explicit count, uses one chunk per processor, or one per pool thread when a
         // pool is given.
         if (chunks <= 0)
         {
            if (pool == null)
            {
               chunks = SystemInfo.getProcessorCount();
            }
            else
            {
               chunks = pool.threads.length;
            }
         }

         // Chunk length is rounded down to a multiple of step so every chunk start stays on the
         // stride; for 0 to 20 with step 3 and 2 chunks, a length of 10 becomes 9.
         int j = i / chunks;
         j = j - j % step;

         // A range shorter than the chunk count gets one chunk of length one for each index.
         if (j == 0)
         {
            j = 1;
            chunks = i;
         }

         int k = chunks - 1;

         // A single chunk runs inline and needs no pool.
         if (k <= 0)
         {
            for (int i1 = from; i1 < to; i1 += step)
            {
               body.onEvent(i1, arg, arg2);
            }

            return true;
         }
         else
         {
            if (pool == null)
            {
               pool = ClassExecutor.forClass(null);
            }

            // A worker of the pool must not wait on its own pool; switch to a separate one
            while (true)
            {
               TaskPool taskpool = pool;
               Thread thread = Thread.currentThread();
               int k1 = taskpool.threads.length;

               while (true)
               {
                  if (--k1 >= 0)
                  {
                     if (thread == taskpool.threads[k1])
                     {
                        break;
                     }

                     continue;
                  }

                  break;
               }

               // k1 below zero means the current thread is not one of this pool's workers, so it
               // may block on the pool.
               if (k1 < 0)
               {
                  break;
               }

               // Already on the Concurrency executor and still one of its workers, so there is no
               // other executor left to switch to.
               if (pool == ClassExecutor.forClass(Concurrency.class))
               {
                  throw new UnsupportedOperationException(pool.toString());
               }

               pool = ClassExecutor.forClass(Concurrency.class);
            }

            int[] ids = new int[k];

            // Submits chunks k-1 down to 0; for 0 to 10 with step 1 and 4 chunks, these are [0,2),
            // [2,4) and [4,6).
            for (int j1 = k; --j1 >= 0; ids[j1] = pool.submit(new RangeTask(from + j1 * j, from + j1 * j + j, body, arg, arg2, step), false))
            {
               ;
            }

            // The caller covers the tail from k * j, which also takes in the rounding remainder;
            // in that example it runs 6 to 9.
            for (int k2 = from + k * j; k2 < to; k2 += step)
            {
               body.onEvent(k2, arg, arg2);
            }

            return awaitTasks(pool, ids);
         }
      }
   }

   public static boolean runParallel(int from, int to, int step, TaskPool pool, ChainedListener body)
   {
      return runParallel(from, to, step, pool, body, null, null, 0);
   }

   public static boolean runParallel(int from, int to, ChainedListener body)
   {
      return runParallel(from, to, 1, null, body);
   }

   public static String getCallerClassName()
   {
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

      // Returns the class at stack index 3, or at the deepest lower index when the trace is
      // shorter; an empty trace gives null.
      for (int i = 4; --i >= 0;)
      {
         if (stackTrace.length > i)
         {
            return stackTrace[i].getClassName();
         }
      }

      return null;
   }

   public static Object getStaticFieldValue(Class owner, String name)
   throws IllegalAccessException, NoSuchFieldException
   {
      // getField finds public fields only, and the null receiver works only for static ones.
      return owner.getField(name).get((Object)null);
   }

   /**
    * The erased cast lets any Throwable, checked or not, be thrown without a throws clause; the
    * RuntimeException return type only lets callers write throw rethrow(t).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
