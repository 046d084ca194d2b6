/*
 * Static logging front end that holds the sink list, the level threshold and an optional async
 * queue. log formats each record with ObjectDumper into one shared buffer. It then either passes
 * the text to every sink directly or, once asyncSink is set, offers it to that queue.
 */
package lib;

public abstract class Log
{
    public static final ObjectList2 sinks = new ObjectList(2);
    private static byte level;
    static Deque2 asyncSink;
    private static final CharBuffer traceBuffer;
    private static final int maxTrace;

    static
    {
        if ((Boolean) ConfigStore.getOrDefault(
                "dlogger",
                "console",
                Boolean.TRUE))
        {
            addSinks(new ConsoleSink());
        }

        // The defaults are: console sink on, level 6, and a maxTrace of 10 passed to ObjectDumper.
        level = (Byte) ConfigStore.getOrDefault("dlogger", "level", (byte) 6);
        traceBuffer = new CharBuffer();
        maxTrace = (Integer) ConfigStore.getOrDefault("dlogger", "maxTrace", 10);
    }

    Log()
    {
    }

    public static final void addSinks(final Canvas2... adding)
    {
        for (int i = 0; i < adding.length; ++i)
        {
            final Canvas2 sink = adding[i];

            sinks.add(sink);
        }
    }

    /**
     * Records whose level is numerically above the threshold are dropped, for example level 7
     * against the default 6. The method is synchronized because traceBuffer is one shared buffer
     * that each call resets.
     */
    public static final synchronized void log(final byte level, final Object... data)
    {
        if (level > Log.level)
        {
            return;
        }

        traceBuffer.setLength(0);

        if (asyncSink == null)
        {
            final String message = ObjectDumper.writeRecord(traceBuffer, level, maxTrace, data)
                    .toString();

            int i;

            // Sinks are called from the last added to the first.
            for (i = sinks.size(); --i >= 0;)
            {
                ((Canvas2) sinks.get(i)).setName2(message);
            }

            return;
        }

        asyncSink.offer(ObjectDumper.writeRecord(traceBuffer, level, maxTrace, data).toString());
    }
}
