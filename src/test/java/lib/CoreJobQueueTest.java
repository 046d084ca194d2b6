package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
    jobDir.mkdirs();
    File first = dir.resolve("first.txt").toFile(), second = dir.resolve("second.txt").toFile();

    queue.enqueue(CoreLauncherTest.MarkerJob.class, "first job", first.getPath());
    queue.enqueue(CoreLauncherTest.MarkerJob.class, "second job", second.getPath());

    for (int i = 0; i < 200 && !(first.isFile() && second.isFile()); i++) Thread.sleep(50);
    queue.stop(true);
    assertEquals("first job", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    assertEquals("second job", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    // each job had its own job file, read back before it ran, deleted when it was done
    assertTrue(CoreLauncherTest.MarkerJob.jobFiles.size() == 2
        && !CoreLauncherTest.MarkerJob.jobFiles.get(0).equals(CoreLauncherTest.MarkerJob.jobFiles.get(1)),
        String.valueOf(CoreLauncherTest.MarkerJob.jobFiles));
    for (File f : CoreLauncherTest.MarkerJob.jobFiles) assertFalse(f.exists(), f.getPath());
  }
}
