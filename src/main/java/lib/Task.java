/*
 * Unit of work run through execute; ClassExecutor and RangeTask implement it.
 */
package lib;

public abstract interface Task
{
   public abstract void execute();
}
