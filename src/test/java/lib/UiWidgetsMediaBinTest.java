package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The media bin (the {@link FileBrowser} of the main window's file tab) inside the program's own window objects. */
class UiWidgetsMediaBinTest {

    @BeforeAll
    static void providers() {
        PictureLoader.register(new AwtImageFactory());
    }

    @Test
    void mediaBinAddsFilesWithTheirIconsAndRefusesToRemoveAFileInUse(@TempDir Path dir) throws Exception {
        // The string table path is resolved against the working directory.
        ActionDispatcher app = new ActionDispatcher(new StringTable(new File("text/en_US.txt")));
        Container root = new FocusContainer(); // the program's root is a FileOpener, a focus container
        root.layout = new StackLayout();
        root.add(app.session, -1);
        root.add(app.listPanel, -1);
        FileBrowser bin = app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser();

        File png = dir.resolve("still.png").toFile();
        ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_ARGB), "png", png);
        File srt = dir.resolve("lines.srt").toFile();
        Files.write(srt.toPath(), "1\n00:00:00,500 --> 00:00:01,500\nHello\n\n".getBytes(StandardCharsets.UTF_8));

        // Both files are new to the bin, so each add returns true.
        assertTrue(bin.addFile(png, null, false, 1));
        assertTrue(bin.addFile(srt, null, false, 1));
        ImageLabel image = (ImageLabel) bin.getChild(bin.indexOfFile(png));
        assertEquals(png, image.imageFile, "a picture shows itself");
        assertNotNull(image.getImage());

        // Importing the picture into the preview track puts it in use, so removing it from the bin
        // must throw, with a message starting with string 1000021, and keep the entry.
        app.session.getWorkspace().getEditorPane().getPreviewView().getTrack().importFile(png, 2, new TextButton());
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> bin.removeFile(png, null, false));
        assertTrue(e.getMessage().startsWith(app.resources.getString(1000021, null)), e.getMessage());
        assertTrue(bin.indexOfFile(png) >= 0, "a file in use stays");
        // The subtitle file is in no track, so it can be removed.
        assertTrue(bin.removeFile(srt, null, false));
        assertTrue(bin.indexOfFile(srt) < 0);
    }

    /** A video file's entry shows a picture of its video, not the film icon. */
    @Test
    void videoFileShowsAPictureOfItsVideo() {
        ActionDispatcher app = new ActionDispatcher(new StringTable(new File("text/en_US.txt")));
        Container root = new FocusContainer();
        root.layout = new StackLayout();
        root.add(app.session, -1);
        new GameCanvas(root).setBackend(new UiWidgetsTest.Window());
        FileBrowser bin = app.session.getWorkspace().getEditorPane().getFileView().getBrowserList().getFolderList().getBrowser();
        // Resolved against the working directory: src sits in its parent folder.
        File clip = new File("../src/test/resources/media/clip.mkv");
        assertTrue(bin.addFile(clip, null, false, 1));
        ImageLabel entry = (ImageLabel) bin.getChild(bin.indexOfFile(clip));
        // No image file: the entry's picture comes from the video, while the still picture above
        // shows its own file.
        assertEquals(null, entry.imageFile);
        assertNotNull(entry.getImage());
    }
}
