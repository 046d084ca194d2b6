/*
 * Prints the application version to standard output. Unless the second argument is "s", it then
 * prints the OS, architecture, processor count, JVM name and version, the config and temp
 * directories, FFmpeg and JavaCPP build details and every loaded native library. FFmpeg library
 * versions are packed integers, which formatVersion splits into three dotted parts. The class also
 * acts as a comparer that orders TripleEntry objects by their String value.
 */
package lib;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avdevice;
import org.bytedeco.ffmpeg.global.avfilter;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;

final class VersionReporter
  implements PairComparer
{
  // Formats a packed major/minor/micro version number
  private static String formatVersion(int ver)
  {
    // Major is bits 16-23, minor bits 8-15 and micro bits 0-7. For example 0x3A0B64 prints
    // 58.11.100.
    return Integer.toString(ver >>> 16 & 0xFF) + "." + (ver >>> 8 & 0xFF) + "." + (ver & 0xFF);
  }
  
  static void printVersions(String[] args, StringTable t) throws IOException
  {
    // args[0] is not read; a second argument of exactly "s" prints only the version line.
    boolean short_version = (args.length > 1) && ("s".equals(args[1]));
    if (!short_version)
    {
      // In the full form, resource string 1 comes before the version.
      System.out.print(t.getString(1, null));
      System.out.print(" ");
    }
    System.out.print(AppSupport.getVersionMajor());
    System.out.print(".");
    System.out.println(AppSupport.getVersionCode());
    if (short_version) {
      return;
    }
    System.out.print(" ");
    System.out.print(SystemInfo.getOsType());
    System.out.print(" ");
    System.out.print(SystemInfo.getArchType());
    System.out.print(" ");
    System.out.print(SystemInfo.getProcessorCount());
    
    System.out.print(" ");
    System.out.print(System.getProperty("java.vm.name"));
    System.out.print(" ");
    System.out.print(System.getProperty("java.version"));
    System.out.println();
    System.out.print(" ");
    System.out.println(ConfigStore.getDirectory());
    System.out.print(" ");
    // The temp path resolved against "." is printed as an absolute path.
    System.out.println(new File(JobQueue.getTempPath(t, ".")).getAbsolutePath());
    System.out.print("FFmpeg");
    System.out.print(" ");
    PrintStream out = System.out;
    // A GrabberBase is built before its version string is read, and the instance itself is
    // discarded.
    new GrabberBase("a");
    out.print(GrabberBase.getVersionString());
    System.out.print(" ");
    // The license text reported by the loaded avcodec.
    System.out.println(avcodec.avcodec_license().getString());
    System.out.print(" ");
    // Each library line gives the class simple name followed by its decoded version.
    System.out.print(avutil.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(avutil.avutil_version()));
    
    System.out.print(" ");
    System.out.print(avcodec.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(avcodec.avcodec_version()));
    System.out.print(" ");
    System.out.print(avformat.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(avformat.avformat_version()));
    System.out.print(" ");
    System.out.print(avdevice.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(avdevice.avdevice_version()));
    System.out.print(" ");
    System.out.print(avfilter.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(avfilter.avfilter_version()));
    System.out.print(" ");
    System.out.print(swscale.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(swscale.swscale_version()));
    System.out.print(" ");
    System.out.print(swresample.class.getSimpleName());
    System.out.print(' ');
    System.out.println(formatVersion(swresample.swresample_version()));
    System.out.print("JavaCPP");
    System.out.print(" ");
    System.out.print(Loader.getVersion());
    System.out.print(" ");
    System.out.println(Loader.getPlatform());
    System.out.print(" ");
    System.out.println(Loader.getCacheDir());
    System.out.print(" ");
    // One line per entry of JavaCPP's loaded library map, printing its key and value.
    for (Map.Entry<String, String> ent : Loader.getLoadedLibraries().entrySet())
    {
      System.out.print(" ");
      System.out.print((String)ent.getKey());
      System.out.print(" ");
      System.out.println((String)ent.getValue());
    }
  }
  
  @Override
  public final int compare(Object a, Object b)
  {
    // Both arguments must be TripleEntry objects with String values, or a ClassCastException is
    // thrown. The ordering is case-sensitive String.compareTo.
    MapEntry x = (TripleEntry)a;
    MapEntry y = (TripleEntry)b;
    return ((String)x.value).compareTo((String)y.value);
  }
}
