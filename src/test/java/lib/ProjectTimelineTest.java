package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .v2mx project through the program's own main window objects (ActionDispatcher, its workspace and timeline):
 * media put on the timeline, saved, opened again, saved as, reverted, relinked; clips moved and trimmed, tracks
 * locked and hidden.
 */
class ProjectTimelineTest {
  private static StringTable strings;
  /**
   * The tests write both the recent list and the settings, so both are kept here and put back
   * after all tests.
   */
  private static byte[] history, settings;

  @BeforeAll
  static void start() throws Exception {
    PictureLoader.register(new AwtImageFactory());
    strings = Launcher.start(new String[0]);
    File h = new File(ConfigStore.getDirectory(), "history.json");
    // null records that no history file existed, so the restore deletes the file instead of
    // writing it.
    history = h.exists() ? Files.readAllBytes(h.toPath()) : null;
    // The settings file is read unconditionally, so it must exist in the working folder.
    settings = Files.readAllBytes(new File("libjp.json").toPath());
  }

  /** The recent list lives beside the settings (app/), and the start page's update check writes the settings: leave both as they were. */
  @AfterAll
  static void restoreHistory() throws Exception {
    Files.write(new File("libjp.json").toPath(), settings);
    File h = new File(ConfigStore.getDirectory(), "history.json");
    if (history == null) h.delete();
    else Files.write(h.toPath(), history);
  }

  /** The main window's objects as AWT_1080.main joins them (popups show on the root container). */
  private static ActionDispatcher newApp() {
    ActionDispatcher app = new ActionDispatcher(strings);
    Container root = new FocusContainer();
    root.layout = new StackLayout();
    // The session and list panel share one root container, where popups show.
    root.add(app.session.setPreferredSize(-100, -100, true), -1);
    root.add(app.listPanel, -1);
    return app;
  }

  private static MediaTrack timeline(ActionDispatcher app) {
    return app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
  }

  private static File image(Path dir, String name) throws Exception {
    File f = dir.resolve(name).toFile();
    // A blank 64x36 PNG, because only its existence and size matter here.
    ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB), "png", f);
    return f;
  }

  private static File subtitles(Path dir) throws Exception {
    File f = dir.resolve("lines.srt").toFile();
    // One event runs from 500 to 1500 ms.
    Files.write(f.toPath(), "1\n00:00:00,500 --> 00:00:01,500\nHello\n\n".getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static File media(Path dir) throws Exception {
    File f = dir.resolve("clip.mkv").toFile();
    // REPLACE_EXISTING lets this be called twice in one folder without failing.
    Files.copy(new File("../src/test/resources/media/clip.mkv").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  /** Row by row: "type:row:start/trimStart/limit:effects" of each clip, then the scene marks. */
  private static String describe(ActionDispatcher app) {
    MediaTrack track = timeline(app);
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < track.childCount(); r++) {
      TimelineTrack row = track.getItem(r).getBody();
      for (int c = 0; c < row.childCount(); c++) {
        Layer l = row.getClip(c);
        b.append((char) l.getTypeCode()).append(':').append(((TypeEntry) l).width).append(':')
            .append(l.startTime).append('/').append(l.trimStart).append('/').append(l.limit).append(':');
        for (Object e : l.children.elements()) b.append(e.getClass().getSimpleName()).append(',');
        // Only the name is kept, not the path.
        b.append(l.getFile().getName()).append(' ');
      }
      b.append('|');
    }
    FlexMap marks = new FlexMap();
    app.session.getWorkspace().getPanelOne().scrollBar.getMarkerBar().copyTo(marks);
    return b.append(marks.size()).toString();
  }

  private static ActionDispatcher projectWithMedia(Path dir) throws Exception {
    ActionDispatcher app = newApp();
    MediaTrack track = timeline(app);
    // A new app's timeline holds only its placeholder until media is imported.
    assertTrue(track.isPlaceholderOnly());
    Button anchor = new TextButton();
    // Throughout these tests, 2 imports a .png, 5 an .srt and 3 the .mkv.
    track.importFile(image(dir, "still.png"), 2, anchor);
    track.importFile(subtitles(dir), 5, anchor);
    track.importFile(media(dir), 3, anchor);
    return app;
  }

  @Test
  void newProjectIsSavedAndOpenedWithTheSameTimeline(@TempDir Path dir) throws Exception {
    ActionDispatcher app = projectWithMedia(dir);
    MediaTrack track = timeline(app);
    assertFalse(track.isPlaceholderOnly());
    String types = describe(app);
    // The media file adds both a video and an audio clip, so four types appear in all.
    for (String t : new String[] { "i:", "t:", "v:", "a:" }) assertTrue(types.contains(t), types);
    ScaleNumber sceneMarks = app.session.getWorkspace().getPanelOne().scrollBar.getMarkerBar();
    // The mark is added before the saved description, so the count of marks must survive saving.
    sceneMarks.addCurrentValue(Integer.valueOf(-5452717));
    String saved = describe(app);

    File project = dir.resolve("p.v2mx").toFile();
    app.fileOps.save(project, true, track);
    assertTrue(project.length() > 0);

    ActionDispatcher again = newApp();
    // In this flow saveTo loads the project into the new app, as the next two assertions show.
    again.fileOps.saveTo(project, new TextButton());
    assertEquals(project, again.fileOps.projectFile);
    assertEquals(saved, describe(again));
    assertEquals(app.fileOps.width, again.fileOps.width);
  }

  @Test
  void saveAsRevertAndRecentList(@TempDir Path dir) throws Exception {
    ActionDispatcher app = projectWithMedia(dir);
    MediaTrack track = timeline(app);
    File project = dir.resolve("first.v2mx").toFile();
    app.fileOps.save(project, true, track);
    String saved = describe(app);

    // save as: the project goes on under the new name and heads the recent list
    File copy = dir.resolve("copy.v2mx").toFile();
    // Given a File, ShareFileCallback performs save as.
    new ShareFileCallback(app).onEvent(0, copy, null);
    assertEquals(copy, app.fileOps.projectFile);
    JsonArray recent = (JsonArray) new FileJsonObject(new File(ConfigStore.getDirectory(), "history.json"))
        .getTyped("last_projects", JsonArray.class);
    // getOrDefault with "" makes a too-short list fail the comparison rather than throw.
    assertEquals(copy.getAbsolutePath(), recent.getOrDefault(0, ""));
    assertEquals(project.getAbsolutePath(), recent.getOrDefault(1, ""));

    // a change, then revert (restart.png, 428) brings back the saved timeline
    track.importFile(image(dir, "later.png"), 2, new TextButton());
    // The imported image must change the description, or the revert check would prove nothing.
    assertNotEquals(saved, describe(app));
    app.onEvent(0, new TextButton(), Integer.valueOf(428));
    assertEquals(saved, describe(app));
  }

  @Test
  void movedProjectFindsItsMediaAgain(@TempDir Path dir) throws Exception {
    Path a = Files.createDirectories(dir.resolve("a"));
    ActionDispatcher app = newApp();
    File still = image(a, "still.png");
    app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser()
        .addFile(still, null, false, 1);
    timeline(app).importFile(still, 2, new TextButton());
    app.fileOps.save(a.resolve("p.v2mx").toFile(), true, timeline(app));

    // The project moves with its media from a to b. The clip must then resolve to b/still.png, not
    // the old path.
    Path b = Files.move(a, dir.resolve("b"));
    ActionDispatcher again = newApp();
    again.fileOps.saveTo(b.resolve("p.v2mx").toFile(), new TextButton());
    Layer clip = timeline(again).getItem(0).getBody().getClip(0);
    assertEquals(b.resolve("still.png").toFile().getAbsolutePath(), clip.getFile().getAbsolutePath());
  }

  @Test
  void clipsMoveBetweenRowsAndTrim(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    MediaTrack track = timeline(app);
    track.importFile(image(dir, "one.png"), 2, new TextButton());
    track.importFile(image(dir, "two.png"), 2, new TextButton());
    // the second image comes in as a track of its own in front, on the same row (0)
    assertEquals(2, track.childCount());
    Layer two = track.getItem(0).getBody().getClip(0);
    assertEquals("two.png", two.getFile().getName());

    // into the next track: it goes after the clip there and its own track is dropped
    track.getItem(0).getBody().moveBackward(two);
    assertEquals(1, track.childCount());
    TimelineTrack row = track.getItem(0).getBody();
    assertEquals(2, row.childCount());
    assertSame(row, two.container);
    // The moved clip starts exactly where the other one ends, so the two do not overlap.
    assertEquals(row.getClip(0).getEndPosition(), two.startTime);

    // to row 1 of its own, then back
    two.setWidth(1, true);
    assertEquals(2, track.childCount());
    assertSame(two, track.getItem(1).getBody().getClip(0));
    assertEquals(1, row.childCount());
    track.getItem(1).getBody().moveForward(two);
    assertEquals(1, track.childCount());
    assertSame(row, two.container);
    // Moving it forward returns it to row 0.
    assertEquals(0, ((TypeEntry) two).width);

    // trimming inside the clip's length applies at once and moves its end
    long start = two.startTime;
    // The arguments are start, trim start and limit. The length is 1200 - 200 = 1000 ms, so the
    // end is start + 1000 + 1000 = start + 2000.
    two.confirmChange(start + 1000, 200, 1200, true);
    assertEquals(start + 1000, two.startTime);
    assertEquals(200, two.trimStart);
    assertEquals(1200, two.limit);
    assertEquals(start + 2000, two.getEndPosition());
  }

  @Test
  void lockedTrackRefusesEffectsAndHiddenTrackIsOff(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    MediaTrack track = timeline(app);
    track.importFile(image(dir, "one.png"), 2, new TextButton());
    TrackView row = track.getItem(0);
    Layer clip = row.getBody().getClip(0);
    app.session.getWorkspace().getPanelOne().getTrackView().getPlayerView().setMedia(clip, null);

    assertTrue(clip.isEnabled());
    ((FileToggleWidget) row.getHeader().getChild(2)).fire(0, -1, -1);
    assertFalse(clip.isEnabled());

    ((FileToggleWidget) row.getHeader().getChild(1)).fire(0, -1, -1);
    UnsupportedOperationException locked = assertThrows(UnsupportedOperationException.class,
        () -> app.onEvent(0, new TextButton(), Integer.valueOf(10000000)));
    // The expected message is taken from the string table, so it follows the loaded language file.
    assertEquals(strings.getString(1000004, null), locked.getMessage());
  }

  /** The newest popup on the root container. */
  private static PopupMenu popup(ActionDispatcher app) {
    Container top = ViewHelper.getTopContainer(app.session);
    // Popups stack on the root, so the last child is the newest.
    return (PopupMenu) top.getChild(top.childCount() - 1);
  }

  private static Button withCommand(Container c, int command) {
    for (int i = 0; i < c.childCount(); i++) {
      BaseWidget w = c.getChild(i);
      // Comparing through equals copes with a button whose command is null.
      if (w instanceof Button && Integer.valueOf(command).equals(((Button) w).command)) return (Button) w;
    }
    throw new AssertionError("no button " + command);
  }

  @Test
  void effectCommandsAddMoveAndRemoveAnEffect(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    timeline(app).importFile(image(dir, "one.png"), 2, new TextButton());
    Layer clip = timeline(app).getItem(0).getBody().getClip(0);
    app.session.getWorkspace().getPanelOne().getTrackView().getPlayerView().setMedia(clip, null);
    ChannelAddPanel panel = app.session.getWorkspace().getPanelOne().getAddPanel();
    // The clip may already carry effects, so the counts below are relative to this.
    int before = clip.children.size();

    // plus.png: the menu of effects; an effect from it, then OK (-54) in its edit popup adds it
    app.onEvent(0, panel.getChild(0), Integer.valueOf(10000000));
    Button item = (Button) popup(app).getChild(0);
    app.onEvent(0, item, item.command);
    app.onEvent(0, withCommand(popup(app), -54), Integer.valueOf(-54));
    assertEquals(before + 1, clip.children.size());
    // The new effect is the current one, checked by its class matching the menu item's tag.
    Effect added = (Effect) clip.children.current();
    assertEquals(item.tag.getClass(), added.getClass());
    // The last button of the add panel belongs to the new effect.
    Button button = (Button) panel.getChild(panel.childCount() - 1);
    assertSame(added, button.tag);

    // its button opens the popup with "move up" (-55) and "remove" (-53)
    app.onEvent(0, button, Integer.valueOf(100000000));
    app.onEvent(0, withCommand(popup(app), -55), Integer.valueOf(-55));
    // One move up takes the effect from the end (before) to the place before it.
    assertEquals(before - 1, clip.children.indexOf(added));
    // Its button moves up one place in the panel with it.
    button = (Button) panel.getChild(panel.childCount() - 2);
    assertSame(added, button.tag);
    app.onEvent(0, button, Integer.valueOf(100000000));
    app.onEvent(0, withCommand(popup(app), -53), Integer.valueOf(-53));
    assertEquals(before, clip.children.size());
    assertFalse(clip.children.contains(added));
  }

  /** The subtitle-line effect writes its text back into the Dialogue line, each field in its column of the format. */
  @Test
  void subtitleLineEffectRewritesTheDialogueLine(@TempDir Path dir) throws Exception {
    SsaSubtitleRenderer r = ProjectSubtitleTest.load(dir, "c.ass", "[Script Info]\n\n[V4+ Styles]\nFormat: Name, Fontsize\nStyle: Default,20\n\n"
        + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
        + "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Old\n");
    SubtitleLine line = new SubtitleLine();
    // clone copies only the outer array. The column arrays stay shared with the renderer's fields.
    line.formatFields = ProjectSubtitleTest.at(r, 2000).clone();
    line.margins = r.eventFormat;
    line.startTime = 1000L;
    line.endTime = 2500L;
    line.text = "New\ntext";
    Frame2 frame = new Frame2();
    frame.subtitleData = ByteBuffer.wrap("Old".getBytes(StandardCharsets.UTF_8));
    assertFalse(line.handleEvent(frame, 1500L));
    // The newline becomes \N, and every other field keeps its column from the Format line.
    assertEquals("Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,New\\Ntext",
        new String(frame.subtitleData.array(), StandardCharsets.UTF_8));
  }

  /** The project settings take the frames per second typed as a whole or a decimal number. */
  @Test
  void projectSettingsTakeTypedFramesPerSecond() {
    ActionDispatcher app = newApp();
    for (String fps : new String[] { "25", "29.97" }) {
      // Each pass opens a fresh start page, so both values are typed into an empty page.
      app.fileOps.buildStartPage(app.session);
      Container page = (Container) ((Container) popup(app).getChild(1)).getChild(3);
      TextField field = (TextField) ((GridLayout) ((Container) page.getChild(0)).layout).getItem(1, 5);
      // The field is emptied first, so the typed characters make up the whole value.
      field.setTextAndRefresh(null, true, true);
      // Each character goes in through supportsMode, one at a time.
      for (char c : fps.toCharArray()) field.supportsMode(c);
      ((Button) page.getChild(1)).fire(0, -1, -1);
      // "29.97" must survive as a decimal, not be cut to 29.
      assertEquals(Double.parseDouble(fps), app.fileOps.frameRate);
    }
  }

  /** Importing a project that uses the same picture and subtitles as the open one adds its clips to theirs. */
  @Test
  void importedProjectSharesPictureAndSubtitles(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    MediaTrack track = timeline(app);
    for (File f : new File[] { image(dir, "still.png"), subtitles(dir) }) {
      app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser().addFile(f, null, false, 1);
      track.importFile(f, f.getName().endsWith(".png") ? 2 : 5, new TextButton());
    }
    File project = dir.resolve("p.v2mx").toFile();
    app.fileOps.save(project, true, track);
    // Opening the saved project again adds its rows to the open ones, giving four. The picture's
    // group then holds both clips.
    app.fileOps.open(project, track);
    Layer still = track.getItem(0).getBody().getClip(0);
    assertEquals(4, track.childCount());
    assertEquals(2, still.group.size());
  }

  /** Moving a clip to another row, by the row list of its popup or by its up button, keeps the rows numbered 0, 1, 2. */
  @Test
  void rowNumbersCloseUpWhenClipsMove(@TempDir Path dir) throws Exception {
    MediaTrack track = timeline(newApp());
    // split("") gives the five letters, and each image is imported as a row.
    for (String n : "abcde".split("")) track.importFile(image(dir, n + ".png"), 2, new TextButton());
    track.insertAfter(track.getItem(4).getBody().getClip(0), track.getItem(4));
    track.insertAfter(track.getItem(3).getBody().getClip(0), track.getItem(3));
    track.getItem(3).getBody().moveForward(track.getItem(3).getBody().getClip(0));
    // After the moves, the numbered labels must read 0 and 1 with no gap.
    assertEquals("0++1", labels(track));
    track.insertAfter(track.getItem(1).getBody().getClip(0), track.getItem(1));
    track.getItem(2).getBody().getClip(0).setWidth(2, true);
    assertEquals("0+1+", labels(track));
  }

  private static String labels(MediaTrack track) {
    StringBuilder b = new StringBuilder();
    for (int r = 0; r < track.childCount(); r++) b.append(((FontBuilder) track.getItem(r).getHeader().getChild(0)).describe());
    return b.toString();
  }

  /** A video larger than the project is placed at the project's size, its shape kept and centred. */
  @Test
  void aVideoLargerThanTheProjectKeepsItsShape(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    // The project is made 32x32, smaller than the video.
    app.fileOps.width = 32;
    app.fileOps.height = 32;
    sceneOfMedia(app, dir);
    PlaceEffect place = null;
    for (Object e : clipOf(timeline(app), 'v').children.elements()) if (e instanceof PlaceEffect) place = (PlaceEffect) e;
    // Scaled to width 32, a 4:3 video is 24 high and is centred at (32 - 24) / 2 = 4 from the top.
    assertEquals("32x24 at 0,4", place.width + "x" + place.height + " at " + place.offsetX + "," + place.offsetY);
  }

  /** The media file put on the timeline; returns the scene player. */
  private static PlayerView sceneOfMedia(ActionDispatcher app, Path dir) throws Exception {
    timeline(app).importFile(media(dir), 3, new TextButton());
    return app.session.getWorkspace().getPanelOne().scrollBar.getPlayerView();
  }

  /** The clip of a type: the media file on the timeline gives a video row and an audio row. */
  private static Layer clipOf(MediaTrack track, char type) {
    Layer first = track.getItem(0).getBody().getClip(0);
    // The media file gives a video row and an audio row, in either order.
    return first.getTypeCode() == type ? first : track.getItem(1).getBody().getClip(0);
  }

  /**
   * The scene plays its video clip on after its shorter audio clip ends, its time following the pictures, stops at the
   * video's end, and plays again from the start; a rebuild's old streams close before the new ones show.
   */
  @Test
  void theScenePlaysOnWhenItsAudioClipEndsBeforeItsVideoAndPlaysAgain(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    PlayerView scene = sceneOfMedia(app, dir);
    MarkerBar time = app.session.getWorkspace().getPanelOne().scrollBar.getMarkerBar();
    TimelineView2 timeline = (TimelineView2) scene.currentFile;
    // The audio clip is cut to 1000 ms, so it ends well before the video.
    clipOf(timeline(app), 'a').limit = 1000; // of 3 s
    timeline.dispatch(-41, null, null);
    timeline.dispatch(-41, null, null);
    for (int round = 0; round < 2; round++) {
      if (round > 0) timeline.dispatch(301, null, null); // to start
      scene.createMarkerBar().fire(0, -1, -1);
      // At 1.5 s the time is past the audio's 1 s end but before the video's end.
      Thread.sleep(1500);
      assertTrue(scene.hasSavedState(), "the scene stopped at the audio's end");
      // Time between 1000 and 2500 ms shows the scene went on past the audio's end.
      assertTrue(time.current > 1000 && time.current < 2500, "time " + time.current);
      long step = 0;
      // The time is polled every 50 ms, at most 40 times (2 s), until the scene stops.
      for (int i = 0; i < 40 && scene.hasSavedState(); i++) {
        long before = time.current;
        Thread.sleep(50);
        step = Math.max(step, time.current - before);
      }
      assertFalse(scene.hasSavedState(), "the scene stops at the video's end");
      // A jump of 300 ms or more means the time stopped following the pictures.
      assertTrue(step < 300, "the time moved by " + step + " ms at once");
    }
    timeline.dispatch(Integer.MIN_VALUE, null, null);
  }

  /** A video clip's FFmpeg video filter and its Position and size: the scene shows the filtered picture where and at the size the fields say. */
  @Test
  void theScenePictureFiltersAndPlacesAVideoClip(@TempDir Path dir) throws Exception {
    ActionDispatcher app = newApp();
    PlayerView scene = sceneOfMedia(app, dir);
    TimelineView2 timeline = (TimelineView2) scene.currentFile;
    Layer video = clipOf(timeline(app), 'v');
    timeline.dispatch(-41, null, null);
    LabelledEffect negate = new LabelledEffect();
    negate.value = "negate";
    PlaceEffect place = new PlaceEffect(32, 24);
    // At 32x24 and 100,60, the picture covers x 100..131 and y 60..83.
    place.offsetX = 100;
    place.offsetY = 60;
    for (Effect effect : new Effect[] {negate, place}) { // as the effect panel's OK hands them on
      video.addEffect(effect, app);
      video.onEvent(-52, effect);
      timeline.controller.playback.processEvent(video, effect);
    }
    assertEquals(32, ((MediaStream) timeline.controller.playback.activeNodes.get(video)).getWidth()); // decoded at its place's size
    scene.createMarkerBar().fire(0, -1, -1);
    Thread.sleep(800);
    scene.createMarkerBar().fire(0, -1, -1);
    Picture picture = app.session.getWorkspace().getPanelOne().scrollBar.getPanel().getOverlay().image;
    // The pixels just outside the placed area, (99,59) and (132,84), must still be background.
    assertEquals(app.fileOps.backgroundColor, picture.getPixel(99, 59));
    assertEquals(app.fileOps.backgroundColor, picture.getPixel(132, 84));
    // the test picture's colours, negated, not the grey of a planar picture read as ARGB
    int coloured = 0;
    for (int y = 60; y < 84; y++)
      for (int x = 100; x < 132; x++) {
        int p = picture.getPixel(x, y), r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
        // A pixel counts as coloured when its channels differ by more than 100. A grey has
        // near-equal channels.
        if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 100) coloured++;
      }
    // More than half of the 32 * 24 = 768 pixels must be coloured.
    assertTrue(coloured > 32 * 24 / 2, coloured + " coloured pixels");
    timeline.dispatch(Integer.MIN_VALUE, null, null);
  }
}
