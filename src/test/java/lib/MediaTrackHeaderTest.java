package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The track header (PlayerPanel) of an imported media file, in the main window's objects: edit shows the clip in
 * the clip player; mark A copies the player's marks to the clip of another track, mark B clears them.
 */
class MediaTrackHeaderTest {
  private static StringTable strings;

  @BeforeAll
  static void start() throws Exception {
    PictureLoader.register(new AwtImageFactory());
    strings = new StringTable(new File("text/en_US.txt"));
  }

  /**
   * Returns the first row whose first clip has the given type code. The imported media file gives
   * one 'v' row and one 'a' row.
   */
  private static TrackView row(MediaTrack track, char type) {
    for (int r = 0; r < track.childCount(); r++)
      if (track.getItem(r).getBody().getClip(0).getTypeCode() == type)
        return track.getItem(r);
    // A missing row fails the test here, not later with an index error.
    throw new AssertionError("no row of type " + type);
  }

  /** The timeline of the main window's objects with the test clip imported. */
  private static MediaTrack imported(ActionDispatcher app, Path dir) throws Exception {
    // The session and list panel are joined under one root as in the main window, because popups
    // show on the root container.
    Container root = new Container();
    root.layout = new StackLayout();
    root.add(app.session.setPreferredSize(-100, -100, true), -1);
    root.add(app.listPanel, -1);
    File clip = dir.resolve("clip.mkv").toFile();
    // The clip is copied into the fresh temporary folder, where Files.copy cannot meet an existing
    // target. The import then works on a file the test owns.
    Files.copy(new File("../src/test/resources/media/clip.mkv").toPath(), clip.toPath());
    MediaTrack track = app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
    track.importFile(clip, 3, new TextButton());
    return track;
  }

  @Test
  void markACopiesThePlayersMarksToAnotherTracksClipAndMarkBClearsThem(@TempDir Path dir) throws Exception {
    ActionDispatcher app = new ActionDispatcher(strings);
    MediaTrack track = imported(app, dir);

    TrackView video = row(track, 'v'), audio = row(track, 'a');
    // Here resetControls plays the part of the edit button. It must leave the video clip in the
    // clip player, as the next assertion checks.
    video.getHeader().resetControls(); // the edit button
    PlayerView player = app.session.getWorkspace().getPanelOne().getTrackView().getPlayerView();
    assertSame(video.getBody().getClip(0), player.currentFile);
    // This gives the player one mark for mark A to copy. The same key is looked for on the audio
    // clip below.
    player.root.getMarkerBar().addCurrentValue(Integer.valueOf(-5452717));

    Layer audioClip = audio.getBody().getClip(0);
    TextLabel button = new TextLabel();
    button.tag = new PopupMenu();
    audio.getHeader().onEvent(0, button, Integer.valueOf(521)); // mark A
    // Exactly one entry proves mark A copied only the player's mark.
    assertEquals(1, ((FlexMap) audioClip.entries).size());
    assertTrue(audioClip.entries.containsKey(Integer.valueOf(-5452717)));
    audio.getHeader().onEvent(0, button, Integer.valueOf(523)); // mark B
    // Mark B leaves the clip with no marks at all.
    assertEquals(0, ((FlexMap) audioClip.entries).size());
  }

  /** The "Video stream" effect of a subtitle document offers the video rows that are shown. */
  @Test
  void videoStreamEffectListsTheShownVideoRows(@TempDir Path dir) throws Exception {
    ActionDispatcher app = new ActionDispatcher(strings);
    Layer video = row(imported(app, dir), 'v').getBody().getClip(0);
    FocusContainer panel = new FocusContainer();
    GridLayout grid = new GridLayout();
    panel.layout = grid;
    new OptionListField().addProperties(strings, panel, grid, video, app);
    // Only one video row is shown, so the list holds one entry.
    assertEquals(1, ((ValueAttribute) grid.getItem(1, 0)).size());
  }
}
