package lib;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.pelmelio.v2mixer.main.AWT_1080;

/** The program's start: main opens the main window, which shows the start page (command 101, no arguments). */
class AppStartTest {
  /** The start page: a popup holding the tabs Recent/Open/New/Settings. */
  private static PopupMenu findStartPage(Container c) {
    for (int i = 0; i < c.childCount(); i++) {
      BaseWidget w = c.getChild(i);
      if (w instanceof PopupMenu && w.visible)
        for (int j = 0; j < ((PopupMenu) w).childCount(); j++)
          if (((PopupMenu) w).getChild(j) instanceof TabGroup)
            return (PopupMenu) w;
    }
    return null;
  }

  @Test
  void mainOpensTheWindowWithTheStartPage() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
    File config = new File("libjp.json").getAbsoluteFile();
    byte[] saved = Files.readAllBytes(config.toPath());
    NativeWindow window = null;
    try {
      AWT_1080.main(new String[0]);
      for (Frame f : Frame.getFrames())
        if (f instanceof NativeWindow && f.isDisplayable())
          window = (NativeWindow) f;
      assertNotNull(window);
      Container root = ((GameCanvas) window.context).host;
      assertTrue(root instanceof FileOpener);
      for (int i = 0; i < 200 && findStartPage(root) == null; i++)
        Thread.sleep(50);
      assertNotNull(findStartPage(root), "start page shown");
      assertTrue(window.isShowing());
    } finally {
      if (window != null)
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      Files.write(config.toPath(), saved);
      // the update check at start set app.version_check: read the file afresh
      Field store = ConfigStore.class.getDeclaredField("store");
      store.setAccessible(true);
      store.set(null, null);
    }
  }
}
