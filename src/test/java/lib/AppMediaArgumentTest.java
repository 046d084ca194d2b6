package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelmelio.v2mixer.main.AWT_1080;

/**
 * A media file given to main: its clips lie on the timeline as wide as the zoom (100%) makes them, the scene player's
 * picture stays inside its view, and the clip plays in the clip player with the time display following; the scene
 * plays in a mono project, and its rebuilds, a dead stream and its stop leave no decoder thread behind or waiting.
 */
class AppMediaArgumentTest {
  /**
   * Polls up to 200 times every 50 ms, so about 10 s, and returns without failing. The assertions
   * after each wait check the outcome.
   */
  private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
      Thread.sleep(50);
  }

  /**
   * Counts live threads whose names start with ScenePlayer.
   */
  private static long sceneThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("ScenePlayer")).count();
  }

  @Test
  void mediaArgumentLiesOnTheTimelineAndPlaysInTheClipPlayer(@TempDir Path dir) throws Exception {
    // Skipped rather than failed when there is no display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
    File config = new File("libjp.json").getAbsoluteFile();
    // The settings file is written back in finally, since the run changes it.
    byte[] saved = Files.readAllBytes(config.toPath());
    File clip = dir.resolve("clip.mkv").toFile();
    // The app opens a copy in the temp dir, so the resource stays as it is.
    Files.copy(new File("../src/test/resources/media/clip.mkv").toPath(), clip.toPath());
    NativeWindow window = null;
    try {
      AWT_1080.main(new String[] {clip.getPath()});
      // Takes the last displayable NativeWindow among the open frames.
      for (Frame f : Frame.getFrames())
        if (f instanceof NativeWindow && f.isDisplayable())
          window = (NativeWindow) f;
      assertNotNull(window);
      Container root = ((GameCanvas) window.context).host;
      PlayerPane session = (PlayerPane) root.getChild(0);
      MediaTrack track = session.getWorkspace().getEditorPane().getPreviewView().getTrack();
      waitFor(() -> track.childCount() >= 2 && track.getItem(0).getBody().childCount() > 0);
      // the file opener's thread has put the file on the timeline and selected its clip
      waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(t -> java.util.Arrays.stream(t).anyMatch(e -> e.getClassName().equals("lib.FileOpener"))));
      Layer first = track.getItem(0).getBody().getClip(0);
      waitFor(() -> first.bounds.width > track.bounds.width / 2 && first.bounds.height > 10);
      assertTrue(first.bounds.width > track.bounds.width / 2, "clip width " + first.bounds);
      assertTrue(first.bounds.height > 10, "clip height " + first.bounds);

      // the scene player's picture (the project's 1920x1080) is drawn inside its view: the corner stays background
      PictureLoader pic = PictureLoader.create(root.bounds.width, root.bounds.height, 0, false);
      Canvas canvas = pic.getCanvas();
      root.draw(canvas);
      canvas.flush2();
      // Compares RGB only, at a pixel two in from the bottom-right corner.
      assertEquals(root.style.colorNormalBackground & 0xFFFFFF, pic.getPixel(root.bounds.width - 2, root.bounds.height - 2) & 0xFFFFFF);

      // edit the video clip, and play it in the clip player
      Layer video = first.getTypeCode() == 'v' ? first : track.getItem(1).getBody().getClip(0);
      video.container.trackView.getHeader().resetControls();
      PlayerView player = session.getWorkspace().getPanelOne().getTrackView().getPlayerView();
      // This fire starts playback; the second fire below pauses it.
      player.createMarkerBar().fire(0, -1, -1);
      MarkerBar position = player.root.getMarkerBar();
      waitFor(() -> position.current > 500);
      assertTrue(position.current > 500, "position " + position.current);
      // paused, the time display shows the position
      player.createMarkerBar().fire(0, -1, -1);
      Thread.sleep(300);
      TimeEditor time = (TimeEditor) player.getChild(0);
      // Seconds in two digits and milliseconds in three, as the two text fields show them.
      assertEquals(String.format("%02d.%03d", position.current / 1000 % 60, position.current % 1000),
          ((TextField) time.getChild(4)).describe() + "." + ((TextField) time.getChild(6)).describe());

      // the scene: a mono project (the settings' channels, then -18) plays the clip; rebuilds leave one thread a stream
      PlayerView scene = session.getWorkspace().getPanelOne().scrollBar.getPlayerView();
      TimelineView2 timeline = (TimelineView2) scene.currentFile;
      waitFor(() -> timeline.controller.playback != null);
      track.dispatcher.fileOps.channels = 1;
      // Runs on the event thread and is waited for, so the rebuild is done before the next step.
      java.awt.EventQueue.invokeAndWait(() -> timeline.accumulate(-18, scene, null));
      ScenePlayer player2 = timeline.controller.playback;
      for (int i = 0; i < 2; i++) {
        Thread.sleep(500);
        java.awt.EventQueue.invokeAndWait(() -> timeline.dispatch(-41, null, null));
      }
      // Each live scene thread must belong to a stream the player still holds.
      waitFor(() -> sceneThreads() == player2.activeNodes.size());
      assertEquals(player2.activeNodes.size(), sceneThreads());
      // a stream whose thread died does not hold a seek; stopping the scene ends its threads
      MediaStream dead = (MediaStream) player2.activeNodes.values().iterator().next();
      dead.stop(true);
      waitFor(dead::isDone);
      // Fails if the seek takes more than three seconds because it waits on the dead stream.
      assertTimeoutPreemptively(java.time.Duration.ofSeconds(3), () -> player2.seekTo(1000, false), "the seek waits for the dead stream");
      java.awt.EventQueue.invokeAndWait(() -> timeline.dispatch(Integer.MIN_VALUE, null, null));
      waitFor(() -> sceneThreads() == 0);
      assertEquals(0, sceneThreads());
    } finally {
      if (window != null)
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      Files.write(config.toPath(), saved);
    }
  }
}
