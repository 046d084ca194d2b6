/*
 * Background loop that takes queued messages from Log.asyncSink, hands each to every entry of
 * Log.sinks, and reopens the logger's file at a new day or at its size limit. The wait times out
 * after 60 seconds, so the file check runs without messages too; an interrupt ends the loop.
 */
package lib;

import java.util.Calendar;

final class LogPump implements Runnable
{
    private final FileLogger logger;

    LogPump(final FileLogger logger)
    {
        this.logger = logger;
    }

    @Override
    public final void run()
    {
        final Deque2 asyncSink = Log.asyncSink;

        final ObjectList2 sinks = Log.sinks;

        while (true)
        {
            String message;

            try
            {
                // getAt can throw InterruptedException without declaring it
                if (false)
                {
                    // The dead throw lets the InterruptedException catch below compile.
                    throw (InterruptedException) null;
                }

                message = (String) asyncSink.getAt(60000L);

                {
                    final FileLogger logger = this.logger;

                    // Minutes since the epoch modulo 60 are zero only in each hour's first minute,
                    // so files are checked on every message or timeout then.
                    if (System.currentTimeMillis() / 60000 % 60 == 0)
                    {
                        final Calendar now = Calendar.getInstance();

                        // a new day: once, to the file of the new day
                        if (now.get(Calendar.HOUR_OF_DAY) == 0
                                && !logger.currentFile.getName().equals(now.get(Calendar.DAY_OF_MONTH) + ".log"))
                        {
                            logger.openFile();
                        }
                        else if (logger.currentFile.length() >= logger.maxFileSize)
                        {
                            logger.openFile();
                            logger.setName2("LIMIT!");
                        }
                    }
                }

                if (message == null)
                {
                    continue;
                }

                try
                {
                    int i;

                    // Sinks run last to first; an IndexOutOfBoundsException stops only this
                    // message's delivery.
                    for (i = sinks.size(); --i >= 0;)
                    {
                        ((Canvas2) sinks.get(i)).setName2(message);
                    }
                }
                catch (final IndexOutOfBoundsException oob)
                {
                }
            }
            catch (final InterruptedException e)
            {
                return;
            }
        }
    }
}
