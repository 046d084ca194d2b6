/*
 * Starts the application: loads the localized string table, runs the environment checks, points
 * the JavaCPP and JVM temp directories at a jni folder, applies the OpenGL setting and cleans temp
 * and cache files. A recognized leading flag is then handled and the process exits. With no flag,
 * codec setup is scheduled on a daemon timer, file logging starts, the shutdown hook is registered
 * and the string table is returned. A null return means startup stopped after an error dialog was
 * shown.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.ffmpeg.global.avutil;

public final class Launcher extends TimerTask
 {
    private static Thread shutdownHook = new ShutdownHook();

    @Override
    public final void run()
     {
        try
         {
            // FFmpeg logging is silenced while codecs initialize and then set to error level; a
            // failure is logged and shown in a dialog.
            avutil.av_log_set_level(avutil.AV_LOG_QUIET);
            AppSupport.initCodecs();
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        }
        catch (Throwable ex)
         {
            Log.log((byte) 4, ex);
            ErrorDialog.showErrorDialog(null, "ERROR", ex.toString());
            return;
        }
    }

    public static StringTable start(String[] argv) throws IOException {
        StringTable ret;
        String localeName = (String) ConfigStore.getOrDefault("app", "language", null);

        localeName = FontLoader.localeOrDefault(localeName);
        File defaultTextFile = FontLoader.getTextFile("en_US");
        File textFile = FontLoader.getTextFile(localeName);

        // A locale whose text file equals the en_US one loads it alone; a missing locale file is
        // logged and replaced by en_US; otherwise the locale file loads with en_US passed as the
        // second file.
        if (textFile.equals(defaultTextFile))
         {
            ret = new StringTable(defaultTextFile);
        }
        else if (!textFile.exists())
         {
            Log.log((byte) 6, Integer.valueOf(-1224), textFile.getAbsolutePath());
            ret = new StringTable(defaultTextFile);
        }
        else
         {
            ret = new StringTable(textFile, defaultTextFile);
        }

        new EnvironmentTests();

        // Both checks must pass; otherwise strings 1205 and 1000011 fill an error dialog and
        // startup stops.
        if (!(EnvironmentTests.testFileSystem() && EnvironmentTests.testVm()))
         {
            String z3 = ret.getString(1205, null);
            String z4 = ret.getString(1000011, null);

            ErrorDialog.showErrorDialog(null, z3, z4);

            return null;
        }
        File jniTmp = new File(JobQueue.getTempPath(ret, "jni"));
        jniTmp.mkdirs();

        // JavaCPP's native cache and the JVM temp directory are both redirected into the jni
        // folder before effects load or codecs initialize.
        System.setProperty("org.bytedeco.javacpp.cachedir", jniTmp.getAbsolutePath());
        System.setProperty("java.io.tmpdir", jniTmp.getPath());

        int glMode = ((Integer) ConfigStore.getOrDefault("app", "opengl_2d", -1)).intValue();

        // A config value of 0 or 1 forces Java2D OpenGL off or on; the default -1 or any other
        // value leaves the JVM's own choice.
        switch (glMode)
         {
          case 0:
            System.setProperty("sun.java2d.opengl", "false");
            break;
          case 1:
            System.setProperty("sun.java2d.opengl", "true");
            break;
          default:
            break;
        }
        try
         {
            JobQueue.clearTempFiles(ret);
            DiskCache.cleanCache(ret);
            Effect.loadAll();
        }
        catch (Throwable ex)
         {
            Log.log((byte) 4, ex);
            ErrorDialog.showErrorDialog(null, ex.getMessage(), ex.toString());
            return null;
        }
        boolean exit = false;

        // A do-while(false) block lets break leave flag handling early; only argv[0] is inspected
        // as a flag.
        PROCESS_FLAGS: do
         {
            if ((argv.length == 0) || argv[0].isEmpty() || (argv[0].charAt(0) != '-'))
             {
                break;
            }

            switch (argv[0])
             {
             // Any dash-prefixed argument not matched by the cases below throws, even though the
             // default label comes first.
             default:
                throw new UnsupportedOperationException(argv[0]);
              case "-decoders":
              case "-encoders":
                // -1 lists all codecs, 0 only video, 1 only audio
                int a = -1;
                int i = 1;

                // An optional second argument filters the list: v gives 0, a gives 1, anything
                // else throws; arguments after it are ignored.
                if (argv.length > 1)
                 {
                    if ("v".equals(argv[i]))
                     {
                        a = 0;
                    }
                    else if ("a".equals(argv[i]))
                     {
                        a = 1;
                    }
                    else
                     {
                        throw new IllegalArgumentException(argv[i]);
                    }
                }
                boolean encoders = "-encoders".equals(argv[0]);

                GrabberBase v1 = new GrabberBase("a");
                ParallelArrayMap v = new ParallelArrayMap();

                v1.listCodecs(encoders, a, v);

                JsonObject js = JsonObject.copyOf(v);
                OutputStreamWriter w = new OutputStreamWriter(System.out);

                js.writeTo(w, true, 0);
                w.flush();

                break;
              case "-version":
                VersionReporter.printVersions(argv, ret);
                break;
              case "-job":
                // reads the job file as JobQueue.loadJobs does, then runs the job here
                File jobFile = new File(argv[1]);
                ValueReader in = new ValueReader(new BufferedInputStream(new FileInputStream(jobFile)));
                Job job;

                try
                 {
                    // The header is read in file order: int version, long timestamp, label,
                    // summary, then the Job class name, which is instantiated reflectively and
                    // initialized before its arguments are read.
                    int version = in.readInt();
                    long ts = in.readLong();
                    String label = in.readString(0);
                    String summary = in.readString(0);

                    job = (Job) Class.forName(in.readString(0)).newInstance();
                    Job.initialize(job, 0, ts, label, summary, jobFile);

                    // A job file whose version is below the current major version is rejected with
                    // string 1000007.
                    if (version < AppSupport.getVersionMajor())
                     {
                        throw new UnsupportedOperationException(ret.getString(1000007, null));
                    }
                    job.readArgs(in);
                }
                catch (ReflectiveOperationException ex)
                 {
                    throw new IOException(ex);
                }
                finally
                 {
                    in.close();
                }
                // A failed job exits with status 1; success falls through to the shared exit with
                // status 0.
                if (!job.execute(ret))
                 {
                    Runtime.getRuntime().exit(1);
                }
                break;
              case "-help":
                System.out.println("-encoders [v/a]");
                System.out.println(" list encoders, v for video, a for audio");
                System.out.println("-decoders [v/a]");
                System.out.println(" list decoders, v for video, a for audio");
                System.out.println("-version [s]");
                System.out.println(" show versions, s for short mode");
                System.out.println("-job project_file");
                System.out.println(" process the job project_file");
            }

            exit = true;

            break;
        }
        while (false);

        if (exit)
         {
            Runtime.getRuntime().exit(0);
        }
        // Codec setup runs in run about one second later on a daemon timer thread, so start
        // returns without waiting for it.
        new Timer(true).schedule(new Launcher(), 1000L);
        FileLogger.startFileLog();
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        return ret;
    }

}
