package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelmelio.v2mixer.main.AWT_1080;

/** The program's start: main opens the main window, which shows the start page (command 101, no arguments). */
class AppStartTest {
  /**
   * The settings file in the working directory. Its bytes are saved before main runs and written
   * back after the tests.
   */
  private static final File config = new File("libjp.json").getAbsoluteFile();
  private static byte[] saved;
  private static NativeWindow window;
  private static Container root;

  /** The start page: a popup holding the tabs Recent/Open/New/Settings. */
  private static PopupMenu findStartPage(Container c) {
    // Returns the first visible popup that has a TabGroup child, or null when there is none.
    for (int i = 0; i < c.childCount(); i++) {
      BaseWidget w = c.getChild(i);
      if (w instanceof PopupMenu && w.visible)
        for (int j = 0; j < ((PopupMenu) w).childCount(); j++)
          if (((PopupMenu) w).getChild(j) instanceof TabGroup)
            return (PopupMenu) w;
    }
    return null;
  }

  /** main runs once in a VM (it registers a shutdown hook): both tests use its window. */
  @BeforeAll
  static void start() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
    // Read before main, because the update check at start writes app.version_check into this file.
    saved = Files.readAllBytes(config.toPath());
    AWT_1080.main(new String[0]);
    for (Frame f : Frame.getFrames())
      if (f instanceof NativeWindow && f.isDisplayable())
        window = (NativeWindow) f;
    assertNotNull(window);
    root = ((GameCanvas) window.context).host;
    // Polls up to 200 × 50 ms = 10 s for the start page. A timeout is not asserted here; the first
    // test asserts the page is shown.
    for (int i = 0; i < 200 && findStartPage(root) == null; i++)
      Thread.sleep(50);
  }

  @AfterAll
  static void close() throws Exception {
    // Closing goes through the same WINDOW_CLOSING event a user's close button sends.
    if (window != null)
      window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    if (saved != null)
      Files.write(config.toPath(), saved);
    // the update check at start set app.version_check: read the file afresh
    Field store = ConfigStore.class.getDeclaredField("store");
    store.setAccessible(true);
    store.set(null, null);
  }

  @Test
  void mainOpensTheWindowWithTheStartPage() throws Exception {
    assertTrue(root instanceof FileOpener);
    assertNotNull(findStartPage(root), "start page shown");
    assertTrue(window.isShowing());
  }

  @Test
  void anErrorOfACommandShowsInTheErrorPopup() throws Exception {
    // the media bin's import button (command 111) clicked in the window with no file selected in the bin
    WorkspaceView bin = ((PlayerPane) root.getChild(0)).getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getNodeView();
    BaseWidget button = bin.getChild(FontLoader.indexOfChild(bin, Integer.valueOf(111)));
    // Centre of the button in frame coordinates. The window insets are added because the
    // MouseEvent is relative to the frame's outer edge.
    int[] at = { button.bounds.x + button.bounds.width / 2 + window.getInsets().left, button.bounds.y + button.bounds.height / 2 + window.getInsets().top };
    // Bounds are relative to the parent, so each ancestor's offset below root is added. Root's own
    // offset is not added.
    for (Container p = button.parent; p != root; p = p.parent) {
      at[0] += p.paddedBounds.x;
      at[1] += p.paddedBounds.y;
    }
    // A new popup shows as an extra child of root, so the child count is the signal.
    int shown = root.childCount();
    for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
      EventQueue.invokeLater(() -> window.dispatchEvent(new MouseEvent(window, id, 0L, 0, at[0], at[1], 1, false, MouseEvent.BUTTON1)));
    for (int i = 0; i < 200 && root.childCount() == shown; i++)
      Thread.sleep(50);
    assertTrue(root.childCount() > shown, "a popup shown");
    // The newest popup is the last child.
    PopupMenu popup = (PopupMenu) root.getChild(root.childCount() - 1);
    StringTable text = new StringTable(new File("text/en_US.txt"));
    // Expected texts come from the en_US table, so the test follows that file's wording.
    assertEquals(text.getString(1205, null), ((TextLabel) popup.getChild(0)).describe());
    assertTrue(((TextLabel) popup.getChild(2)).describe().endsWith(text.getString(1000001, null)));
    assertTrue(window.isShowing(), "the program goes on");
  }
}
