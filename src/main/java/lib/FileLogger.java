/*
 * Writes log messages to a file for the current day of the month under a configured base
 * directory; startFileLog does the one-time setup from the "dlogger" config section. Setup deletes
 * files older than the configured number of days and installs the Log.asyncSink queue. It then
 * registers a FileLogger as a sink, opens its file, and starts a daemon thread named DLogger that
 * runs a LogPump over it. Once asyncSink is set, Log.log offers each formatted record to that
 * queue instead of calling the sinks directly. Each logger holds one Writer: openFile replaces it,
 * setName2 writes to it and close releases it.
 */
package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

public final class FileLogger extends Log implements Canvas2
{
    private final String name;
    final long maxFileSize;
    private boolean autoFlush;
    private Writer writer;
    File currentFile;

    /**
     * Does nothing when asyncSink is already set or the "file" setting is empty, so only the first
     * successful call installs a file logger.
     */
    public static void startFileLog()
    {
        final String name;

        if (asyncSink != null
                || StringUtils.isEmpty(name =
                (String) ConfigStore.getOrDefault("dlogger", "file", null)))
        {
            return;
        }

        // The default of -1 skips pruning. The casts throw ClassCastException if the config holds
        // another type.
        final int keepDays = (Integer)
                ConfigStore.getOrDefault("dlogger", "days", -1);

        // The default of 104857600 bytes is 100 * 1024 * 1024.
        final long maxFileSize = (Integer)
                ConfigStore.getOrDefault("dlogger", "size", 104857600);

        if (keepDays >= 0)
        {
            final File file;

            final String ext = FileUtils.getExtension(
                    (file = fileFor(name, Calendar.getInstance())).getName());

            // The long cast keeps the product from overflowing int: 30 days gives 2592000000 ms,
            // which is above Integer.MAX_VALUE.
            final long cutoff = System.currentTimeMillis() - (long) keepDays * 86400000;

            final File[] files = file.getParentFile().listFiles((FilenameFilter) new FileSelector(
                    3,
                    false,
                    ext
            ));

            if (files != null)
            {
                final int fileCount = files.length;

                for (int i = 0; i < fileCount; ++i)
                {
                    final File old = files[i];

                    if (old.lastModified() < cutoff)
                    {
                        old.delete();
                    }
                }
            }
        }

        asyncSink = new QueueStore(true, Integer.MAX_VALUE);

        final FileLogger logger = new FileLogger(name, maxFileSize);

        addSinks(logger);
        logger.openFile();

        final Thread thread;

        (thread = new Thread(new LogPump(logger))).setName("DLogger");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Naming by day of month means the same name comes back each month, so the 5th always maps to
     * name/log/5.log.
     */
    private static File fileFor(final String name, final Calendar calendar)
    {
        return new File(FileUtils.join(new String[]{name, "log",
                calendar.get(Calendar.DAY_OF_MONTH) + ".log"}));
    }

    private FileLogger(final String name, final long maxFileSize)
    {
        autoFlush = (Boolean) ConfigStore.getOrDefault("dlogger", "flush", Boolean.TRUE);
        this.name = name;
        this.maxFileSize = maxFileSize;
    }

    @Override
    public final boolean equals(final Object o)
    {
        return o instanceof FileLogger ? name.equals(((FileLogger) o).name) : false;
    }

    final void openFile()
    {
        try
        {
            currentFile = fileFor(name, Calendar.getInstance());

            currentFile.getParentFile().mkdirs();

            final FileOutputStream stream;

            // A missing file has length 0 and lastModified 0, so isToday fails and a new file with
            // a BOM is created. Last month's 5.log is likewise overwritten rather than appended
            // to.
            final boolean append = currentFile.length() < maxFileSize
                    && isToday(currentFile.lastModified());

            stream = new FileOutputStream(currentFile, append);

            if (!append)
            {
                FileUtils.writeBom("UTF-8", stream);
            }

            // The new writer is installed before the old one is closed. An IOException anywhere
            // above leaves the old writer in place.
            final Writer previous = writer;

            writer = new OutputStreamWriter(stream, "UTF-8");

            if (previous != null)
            {
                try
                {
                    previous.close();
                }
                catch (final Exception ex)
                {
                }
            }
        }
        catch (final IOException io)
        {
        }
    }

    private static boolean isToday(final long millis)
    {
        final Calendar now = Calendar.getInstance();
        final Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * This can still return null if openFile failed; setName2 then swallows the resulting
     * NullPointerException.
     */
    private Writer ensureWriter()
    {
        if (writer == null)
        {
            openFile();
        }

        return writer;
    }

    @Override
    public final void setName2(final String message)
    {
        try
        {
            final Writer w;

            (w = ensureWriter()).write(message);

            // With autoFlush off, output stays in the writer's buffer until a later flush or
            // close.
            if (!autoFlush)
            {
                return;
            }

            w.flush();
        }
        catch (final Exception e)
        {
        }
    }

    @Override
    public final synchronized void close()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
                // writer is cleared only when close succeeds; the next setName2 then reopens a
                // file through ensureWriter.
                writer = null;
            }
            catch (final Exception e)
            {
            }
        }
    }
}
