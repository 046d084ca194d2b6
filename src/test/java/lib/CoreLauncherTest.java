package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line flags of Launcher.start, each in its own VM (the flags end the program). */
class CoreLauncherTest {
  /** Entry point of the child VM. */
  public static void main(String[] args) throws Exception {
    Launcher.start(args);
  }

  /** A job that writes its label into the file named by its argument. */
  public static class MarkerJob extends Job {
    /** The job files of the jobs run in this VM, each seen as a file when its job ran. */
    static final java.util.List<File> jobFiles = new java.util.concurrent.CopyOnWriteArrayList<>();
    private String target;

    @Override public int getProgress() { return target == null ? 0 : 100; }
    @Override public String getDetails() { return target; }
    /**
     * target is set while writing, so getProgress and getDetails see it in the enqueuing VM too.
     */
    @Override public void writeArgs(ValueWriter out, Object... args) { out.writeString(target = (String) args[0]); }
    @Override public void readArgs(ValueReader in) { target = in.readString(0); }
    @Override public boolean execute(StringTable strings) throws java.io.IOException {
      // Only job files that still exist when the job runs are recorded.
      if (outputFile.isFile()) jobFiles.add(outputFile);
      Files.write(new File(target).toPath(), label.getBytes(StandardCharsets.UTF_8));
      return true;
    }
  }

  /**
   * Runs Launcher.start in a fresh headless VM with this classpath, since the flags end the
   * program, and returns its merged output.
   */
  private static String run(int expectedExit, String... flags) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), CoreLauncherTest.class.getName()));
    cmd.addAll(Arrays.asList(flags));
    // stderr is merged into stdout so one stream is read and neither can fill up and block the
    // child.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child never stalls on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output is the failure message when the exit code differs.
    assertEquals(expectedExit, p.waitFor(), out);
    return out;
  }

  @Test
  void helpAndVersionPrint() throws Exception {
    String help = run(0, "-help");
    assertTrue(help.contains("-encoders [v/a]") && help.contains("-job project_file"), help);
    String version = run(0, "-version", "s");
    assertTrue(version.contains(AppSupport.getVersionMajor() + "." + AppSupport.getVersionCode()), version);
    String full = run(0, "-version");
    assertTrue(full.contains("FFmpeg") && full.contains("avcodec") && full.contains("JavaCPP"), full);
  }

  @Test
  void codecListsPrintAsJson() throws Exception {
    String encoders = run(0, "-encoders", "a");
    // Text may come before the JSON, so parsing starts at the first '{'.
    JsonObject audio = new JsonObject(encoders.substring(encoders.indexOf('{')));
    assertTrue(!audio.isEmpty() && encoders.contains("\"aac\"") && !encoders.contains("\"h264\""), encoders);
    String decoders = run(0, "-decoders", "v");
    assertTrue(decoders.contains("\"h264\"") && !decoders.contains("\"mp3\""), decoders);
    // "x" is neither v nor a, so the run must exit with 1.
    run(1, "-decoders", "x");
  }

  @Test
  void jobFlagRunsAJobFile(@TempDir Path dir) throws Exception {
    File jobFile = dir.resolve("1.job").toFile();
    File marker = dir.resolve("done.txt").toFile();
    // the job file as JobQueue.enqueue writes it
    ValueWriter out = new ValueWriter(new FileOutputStream(jobFile));
    // Field order must match what JobQueue.enqueue writes: version major, time, label, project
    // file, job class name, then the job's own args.
    out.writeInt(AppSupport.getVersionMajor()).writeLong(System.currentTimeMillis());
    out.writeString("marker job").writeString("project.v2mx").writeString(MarkerJob.class.getName());
    new MarkerJob().writeArgs(out, marker.getPath());
    // Closed so all bytes are on disk before the child VM reads the file.
    out.close();

    run(0, "-job", jobFile.getPath());
    assertEquals("marker job", new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
  }
}
