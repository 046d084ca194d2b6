/*
 * At JVM shutdown, closes every sink held in Log.sinks.
 */
package lib;

final class ShutdownHook extends Thread
 {
    @Override
    public final void run()
     {
        for (Canvas2 v : (Iterable<Canvas2>) Log.sinks.elements())
         {
            v.close();
        }
    }

}
