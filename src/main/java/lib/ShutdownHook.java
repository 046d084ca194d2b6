package lib;

final class ShutdownHook extends Thread
 {
    @Override
    public final void run()
     {
        for (MediaSource v : (Iterable<MediaSource>) Log.sinks.elements())
         {
            v.close();
        }
    }

}
