package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The job queue of the status panel: a queued job is saved as a job file, then run by the queue's thread. */
class CoreJobQueueTest {
  @Test
  void queuedJobIsSavedAndRun(@TempDir Path dir) throws Exception {
    PictureLoader.register(new AwtImageFactory());
    StringTable strings = new StringTable(new File("text/en_US.txt"));
    ActionDispatcher dispatcher = new ActionDispatcher(strings);
    JobQueue queue = new StatusPanel(strings, dispatcher).controller;
    File jobDir = new File(JobQueue.getTempDir(strings), "job");
    // The job directory is made before anything is enqueued, as in both tests here.
    jobDir.mkdirs();
    File first = dir.resolve("first.txt").toFile(), second = dir.resolve("second.txt").toFile();

    // The label, "first job", is what MarkerJob writes into the file named by its argument.
    queue.enqueue(CoreLauncherTest.MarkerJob.class, "first job", first.getPath());
    queue.enqueue(CoreLauncherTest.MarkerJob.class, "second job", second.getPath());

    // Waits at most 200 × 50 ms = 10 s for both jobs to finish.
    for (int i = 0; i < 200 && !(first.isFile() && second.isFile()); i++) Thread.sleep(50);
    // Stopped only after the wait above, so the queue's thread does not outlive the test.
    queue.stop(true);
    assertEquals("first job", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    assertEquals("second job", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    // each job had its own job file, read back before it ran, deleted when it was done
    assertTrue(CoreLauncherTest.MarkerJob.jobFiles.size() == 2
        && !CoreLauncherTest.MarkerJob.jobFiles.get(0).equals(CoreLauncherTest.MarkerJob.jobFiles.get(1)),
        String.valueOf(CoreLauncherTest.MarkerJob.jobFiles));
    for (File f : CoreLauncherTest.MarkerJob.jobFiles) assertFalse(f.exists(), f.getPath());
  }
  /** A job that stands at 40% until it is cancelled. */
  public static class WaitingJob extends Job {
    /**
     * Set on the queue's thread and read on the test's, hence volatile.
     */
    static volatile WaitingJob running;

    @Override public int getProgress() { return 40; }
    @Override public String getDetails() { return null; }
    @Override public void writeArgs(ValueWriter out, Object... args) { }
    @Override public void readArgs(ValueReader in) { }
    @Override public boolean execute(StringTable strings) {
      // Published before it waits, then the cancelled flag is checked every 10 ms.
      running = this;
      while (!cancelled) LockSupport.parkNanos(10_000_000L);
      return false;
    }
  }

  @Test
  void jobListShowsProgressAndCancels() throws Exception {
    PictureLoader.register(new AwtImageFactory());
    StringTable strings = new StringTable(new File("text/en_US.txt"));
    StatusPanel panel = new StatusPanel(strings, new ActionDispatcher(strings));
    JobQueue queue = panel.controller;
    new File(JobQueue.getTempDir(strings), "job").mkdirs();
    queue.enqueue(WaitingJob.class, "waiting job");
    for (int i = 0; i < 200 && WaitingJob.running == null; i++) Thread.sleep(50);
    WaitingJob job = WaitingJob.running;
    assertTrue(job != null && job.outputFile.isFile());

    // the clock button's job list: the running job's title, then its row led by its progress bar
    queue.showJobs(panel.getMenuButton());
    // The job list popup is added as the panel's last child.
    PopupMenu menu = (PopupMenu) panel.getChild(panel.childCount() - 1);
    assertEquals("waiting job", ((TextLabel) menu.getChild(0)).describe());
    Container row = (Container) menu.getChild(1);
    // 40 is what WaitingJob.getProgress always returns.
    assertEquals(40L, ((SliderNumber) row.getChild(0)).current);
    Button cancel = null;
    // The cancel button is found by its command, 1204, not by its place in the row.
    for (int i = 0; i < row.childCount(); i++)
      if (Integer.valueOf(1204).equals(((Button) row.getChild(i)).command)) cancel = (Button) row.getChild(i);
    cancel.fire(0, -1, -1);

    // Waits up to 10 s for the cancelled job's file to be removed.
    for (int i = 0; i < 200 && job.outputFile.exists(); i++) Thread.sleep(50);
    queue.stop(true);
    // The job is expected to be marked not valid once cancelled and its execute has returned
    // false.
    assertFalse(job.valid);
    assertFalse(job.outputFile.exists(), "the cancelled job's file is removed");
  }
}
