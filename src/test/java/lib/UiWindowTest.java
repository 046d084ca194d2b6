package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A GameCanvas in a FrameDisplay: a real window opens, paints, takes a key and a click, saves its bounds and closes. */
class UiWindowTest {
    /**
     * Opaque so that new Color(BG), which drops alpha anyway, can equal the opaque pixel Robot
     * reads back.
     */
    private static final int BG = 0xFF30A050;

    /** A root container that remembers the input the window routes to it. */
    static final class Root extends Container {
        /**
         * Filled from the event thread and read by the test thread, hence volatile; -1 and 0 mean
         * nothing arrived yet.
         */
        volatile int key, pressX = -1, pressY = -1;
        volatile boolean closed;

        @Override
        public boolean supportsFlag(int flag) {
            key = flag;
            return true;
        }

        @Override
        public boolean isInside(int button, int x, int y) {
            pressX = x;
            pressY = y;
            return true;
        }

        @Override
        public void onFocusGained() {
            closed = true;
        }
    }

    /**
     * Polls at most 100 times 50 ms, about 5 s, and returns quietly on timeout; the assert after
     * each call reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
            Thread.sleep(50);
    }

    @Test
    void windowOpensPaintsTakesInputSavesBoundsAndCloses() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run -a)");
        File config = new File("libjp.json").getAbsoluteFile();
        // Closing the window writes its bounds into libjp.json, so the file is restored byte for
        // byte in finally.
        byte[] saved = Files.readAllBytes(config.toPath());
        try {
            PictureLoader.register(new AwtImageFactory());
            Root root = new Root();
            root.add(new TextLabel().setTextAndRefresh("UiWindowTest", true, true), -1);
            GameCanvas form = new GameCanvas(root);
            form.setPicture(PictureLoader.createFromName(null));
            EventQueue.invokeAndWait(() -> {
                FrameDisplay display = new FrameDisplay(form, "UiWindowTest");
                // after the window took the root, which gives it the theme's "Window" style
                root.style.setColors(0xFF000000, BG, 0xFF000000, BG, 0xFF000000, BG);
                display.show();
            });
            Frame frame = (Frame) form.backend;
            waitFor(frame::isShowing);
            assertTrue(frame.isShowing());
            Robot robot = new Robot();
            robot.setAutoDelay(20);
            // Lets the first paint finish before a pixel is sampled.
            robot.waitForIdle();
            Thread.sleep(300);

            Point p = frame.getLocationOnScreen();
            // 20 px in from the bottom-right corner, so the point lies inside the frame rather
            // than on its border.
            int cx = p.x + frame.getWidth() - 20, cy = p.y + frame.getHeight() - 20;
            assertEquals(new Color(BG), robot.getPixelColor(cx, cy), "painted background");

            robot.mouseMove(cx, cy);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.keyPress(KeyEvent.VK_F1);
            robot.keyRelease(KeyEvent.VK_F1);
            waitFor(() -> root.key != 0 && root.pressX >= 0);
            assertEquals(15, root.key, "F1 is key 15");
            // The root gets content coordinates: width 400 with a left inset of 8 gives 400 - 20 -
            // 8 = 372.
            assertEquals(frame.getWidth() - 20 - frame.getInsets().left, root.pressX);
            assertEquals(frame.getHeight() - 20 - frame.getInsets().top, root.pressY);

            // Taken before closing, since the frame is no longer displayable afterwards.
            int w = frame.getWidth(), h = frame.getHeight();
            EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            waitFor(() -> !frame.isDisplayable());
            assertTrue(root.closed, "close hook");

            JsonObject bounds;
            try (Reader r = new InputStreamReader(new FileInputStream(config), "UTF-8")) {
                // Bounds are stored under melib.code, keyed by the window title.
                bounds = (JsonObject) ((JsonObject) ((JsonObject) new JsonObject(r).get("melib")).get("code")).get("UiWindowTest");
            }
            assertNotNull(bounds, "bounds saved under the title");
            assertEquals(w, ((Number) bounds.get("w")).intValue());
            assertEquals(h, ((Number) bounds.get("h")).intValue());
        } finally {
            Files.write(config.toPath(), saved);
            // the window registered itself as a picture provider; later tests draw without it
            ObjectList providers = PictureLoader.getProviders();
            // Runs backwards so removeAt does not shift an entry past the index still to be
            // checked.
            for (int i = providers.size() - 1; i >= 0; i--)
                if (providers.get(i) instanceof FrameDisplay)
                    providers.removeAt(i);
        }
    }
}
