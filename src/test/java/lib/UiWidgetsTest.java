package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The widgets driven like the window drives them: clicks and keys go to the root container of a {@link GameCanvas},
 * popups open on that root (a stack layout, as in the program).
 */
class UiWidgetsTest {

    /** The window side of the {@link GameCanvas}: measures text on a picture and keeps the clipboard text. */
    static final class Window implements TaskCallback {
        String clipboard;
        final Canvas measure = PictureLoader.create(4, 4, 0, false).getCanvas();

        public int getWidth2() { return 800; }
        public int getHeight2() { return 96; }
        public void processFiles(String url, String name, String prefix, int minSize, FilenameFilter filter, EventListener listener, Object state) { }
        public String getName() { return "UiWidgetsTest"; }
        public void start() { }
        public Canvas2 getResult() { return measure; }
        /**
         * A new Canvas2 on each call, but all share the clipboard field, so text written by a copy
         * is what the next paste reads.
         */
        public Canvas2 getOutput() {
            return new Canvas2() {
                @Override public String readLine() { return clipboard; }
                @Override public void writeLine(String line) { clipboard = line; }
            };
        }
        public void finish() { }
        public void onItem(Object item) { }
        public int getCount() { return 0; }
        public void onEvent(EventHandler handler, Object data) { }
        public void onError(Throwable error) { throw new AssertionError(error); }
        public void cancel() { }
        public int getValueAt(int index, Object obj) { return 0; }
    }

    /** Records the last event a widget fired. */
    static final class Recorder implements EventListener {
        /**
         * type starts at MIN_VALUE so a test can tell that nothing fired; count counts every
         * event.
         */
        int type = Integer.MIN_VALUE, count;
        Object source, data;

        public void onEvent(int type, Object source, Object data) {
            this.type = type;
            this.source = source;
            this.data = data;
            count++;
        }
    }

    /**
     * JUnit makes a new instance per test, so each test starts with an empty clipboard.
     */
    private final Window window = new Window();
    private FocusContainer root, content;

    @TempDir
    File dir;
    private Object oldFile, oldStore;

    /** Icons of the kinds of file, from the program's icon set. */
    private static final File[] ICONS = new File[6];

    @BeforeAll
    static void providers() {
        PictureLoader.register(new AwtImageFactory());
        new TextLabel(); // reads the theme named in the program's libjp.json
        String[] names = { "picture.png", "film.png", "music.png", "edit.png", "puzzle.png", "file.png" };
        for (int i = 0; i < names.length; i++)
            ICONS[i] = FontLoader.getStyleFile(names[i]);
    }

    /** The colour history is written to libjp.json: use a copy. */
    @BeforeEach
    void settingsCopy() throws Exception {
        File copy = new File(dir, "libjp.json");
        Files.copy(new File("libjp.json").toPath(), copy.toPath());
        // The names must match ConfigStore's private statics "file" and "store", or
        // getDeclaredField throws NoSuchFieldException; both are put back in settingsBack after
        // each test.
        oldFile = setStatic("file", copy);
        oldStore = setStatic("store", null);
    }

    @AfterEach
    void settingsBack() throws Exception {
        setStatic("file", oldFile);
        setStatic("store", oldStore);
    }

    /**
     * Static fields, so get and set take null as the object; the old value is returned for
     * restoring.
     */
    private static Object setStatic(String name, Object value) throws Exception {
        Field f = ConfigStore.class.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    /** The root (stack layout, as the program's) with one column of widgets, in a window of 800 x 600. */
    private void show(BaseWidget... widgets) {
        root = new FocusContainer();
        root.layout = new StackLayout();
        content = new FocusContainer();
        root.add(content, -1);
        for (BaseWidget w : widgets)
            content.add(w, -1);
        new GameCanvas(root).setBackend(window);
        layout();
    }

    private void layout() {
        root.layout(window.measure, 0, 0, 800, (byte) 3, 600, (byte) 3);
    }

    /** Where the widget is, in the root's coordinates. */
    private static int[] at(BaseWidget w) {
        // Centre of the widget, shifted by each ancestor's padded origin; the root's own is left
        // out, as clicks come in root coordinates. E.g. bounds (10, 20, 40, 10) inside content at
        // (5, 5) give (35, 30).
        int x = w.bounds.x + w.bounds.width / 2, y = w.bounds.y + w.bounds.height / 2;
        for (Container p = w.parent; p != null && p.parent != null; p = p.parent) {
            x += p.paddedBounds.x;
            y += p.paddedBounds.y;
        }
        return new int[] { x, y };
    }

    private void click(BaseWidget w) {
        int[] p = at(w);
        root.isInside(1, p[0], p[1]);
        root.canJump(1, p[0], p[1]);
    }

    private void type(String text) {
        for (char c : text.toCharArray())
            root.supportsMode(c);
    }

    private PopupMenu popup() {
        // Popups open as the root's last child; null when the last child is something else.
        BaseWidget last = root.getChild(root.childCount() - 1);
        return last instanceof PopupMenu ? (PopupMenu) last : null;
    }

    @Test
    void textFieldTypesAndCopiesPastesAndCutsThroughTheClipboard() {
        TextField field = new TextField();
        TextField other = new TextField();
        show(field, other);

        click(field);
        type("abc");
        root.supportsMode(8); // backspace
        type("d");
        assertEquals("abd", field.describe());
        assertEquals(null, other.describe(), "keys go to the selected field only");

        root.supportsFlags(67, true, false); // Ctrl+C
        assertEquals("abd", window.clipboard);
        click(other);
        root.supportsFlags(86, true, false); // Ctrl+V
        // Each paste inserts the whole clipboard, giving it twice.
        root.supportsFlags(86, true, false);
        assertEquals("abdabd", other.describe());
        root.supportsFlags(88, true, false); // Ctrl+X
        assertEquals("abdabd", window.clipboard);
        assertTrue(other.isEmpty());
    }

    @Test
    void numberFieldsKeepToTheirInputType() {
        TextField whole = new TextField((byte) 1, (byte) 0);
        TextField grouped = new TextField((byte) 2, (byte) 0);
        show(whole, grouped);

        click(whole);
        type("1x2.-3");
        assertEquals("123", whole.describe(), "letters, points and a minus are refused in an unsigned whole number");
        window.clipboard = "45a";
        root.supportsFlags(86, true, false);
        assertEquals("123", whole.describe(), "a paste with a letter is refused");
        window.clipboard = "45";
        // The paste appends to the existing digits: "123" + "45" gives 12345.
        root.supportsFlags(86, true, false);
        assertEquals(Long.valueOf(12345), whole.getValue(null));

        grouped.setTextAndRefresh("1234567", true, true);
        // Grouped by three from the right, while getValue keeps the plain number.
        assertEquals("1,234,567", grouped.describe());
        assertEquals(Long.valueOf(1234567), grouped.getValue(null));
        grouped.setTextAndRefresh("-123", true, true);
        assertEquals("-123", grouped.describe(), "no separator after the sign");
    }

    @Test
    void selectPicksFromItsPopupAndFiresItsCommand() {
        ValuedSelect select = new ValuedSelect();
        select.addItem("one", "first").addItem("two", "second").addItem("three", "third");
        Recorder r = new Recorder();
        select.setListener(r, Integer.valueOf(315));
        // The spacer puts the select 200 down, so the list placement is checked away from the top.
        show(new Spacer().setPreferredSize(10, 200, false), select);
        assertEquals("one", select.describe());

        click(select);
        PopupMenu menu = popup();
        assertSame(root, menu.parent, "the list opens on the root");
        assertEquals(3, menu.childCount());
        // The open list lines up its chosen item with the select, here item 0; after picking item
        // 2 it lines up item 2.
        assertEquals(select.bounds.y + content.paddedBounds.y, menu.getChild(0).bounds.y + menu.paddedBounds.y,
                "the chosen item lies over the select");
        assertEquals("second", ((TextButton) menu.getChild(1)).toolTip.describe(), "each item shows its value as tip");

        click(menu.getChild(2));
        assertNull(menu.parent, "the list closes");
        assertEquals("three", select.describe());
        assertEquals(2, select.selected2);
        assertSame(select, r.source);
        assertEquals(Integer.valueOf(315), r.data);
        assertEquals(2, r.type);

        click(select);
        menu = popup();
        assertEquals(select.bounds.y + content.paddedBounds.y, menu.getChild(2).bounds.y + menu.paddedBounds.y);
    }

    @Test
    void sliderTakesClicksAndArrowsWithinItsRangeAndFiresItsCommand() {
        SliderNumber slider = new SliderNumber();
        slider.setPreferredSize(200, -1, false);
        slider.setMax(1100);
        slider.setMin(100);
        Recorder r = new Recorder();
        slider.setListener(r, Integer.valueOf(313));
        show(slider);

        int[] p = at(slider);
        // Left edge of the padded area: the centre less half the bounds, plus the padding's offset
        // inside the bounds.
        int left = p[0] - slider.bounds.width / 2 + (slider.paddedBounds.x - slider.bounds.x);
        // Range 100 to 1100: a quarter of the width gives 100 + 1000 / 4 = 350, within 10 for
        // pixel rounding.
        root.canJump(1, left + slider.paddedBounds.width / 4, p[1]);
        assertTrue(Math.abs(slider.current - 350) <= 10, "a quarter of the way: " + slider.current);
        assertSame(slider, r.source);
        assertEquals(Integer.valueOf(313), r.data);

        long before = slider.current;
        slider.supportsFlags(4, false, false); // right arrow
        assertEquals(before + slider.step, slider.current);
        slider.canJump(1, slider.paddedBounds.width, 0);
        assertEquals(1100, slider.current, "at the end: the maximum");
        int fired = r.count;
        slider.supportsFlags(4, false, false);
        assertEquals(1100, slider.current, "no step past the maximum");
        assertEquals(fired, r.count);
    }

    @Test
    void popupOpensBelowItsWidgetFiresTheChosenButtonAndCloses() {
        TextButton anchor = new TextButton();
        anchor.setTextAndRefresh("Open", true, true);
        show(anchor);
        Recorder r = new Recorder();
        PopupMenu menu = PopupMenu.createMenuWithActions("Title", "Question?", r, "data", "Yes", "No");
        menu.showAt(anchor, 0, 1, false);
        // The popup is added to the root after the last layout, so it is laid out again before
        // positions are read or clicks sent.
        layout();

        assertSame(root, menu.parent);
        int[] a = at(anchor);
        // a[1] less half the height is the anchor's top; adding the height gives its bottom.
        assertEquals(a[1] - anchor.bounds.height / 2 + anchor.bounds.height, menu.bounds.y, "below the widget");
        assertEquals(a[0] - anchor.bounds.width / 2, menu.bounds.x, "at its left edge");

        // The buttons are the popup's last child, in the order given: "Yes", "No".
        Container buttons = (Container) menu.getChild(menu.childCount() - 1);
        click(buttons.getChild(1));
        assertNull(menu.parent);
        assertEquals(1, r.type);
        assertEquals("No", r.source);
        assertEquals("data", r.data);
    }

    @Test
    void modalPopupClosesWhenTheFocusGoesElsewhereAndMessageButtonCloses() {
        TextButton anchor = new TextButton();
        anchor.setTextAndRefresh("Open", true, true);
        show(anchor);

        PopupMenu menu = new PopupMenu();
        TextButton item = new TextButton(), item2 = new TextButton();
        item.setTextAndRefresh("Item", true, true);
        item2.setTextAndRefresh("Item 2", true, true);
        menu.add(item, -1);
        menu.add(item2, -1);
        menu.showAt(anchor, 0, 1, true);
        layout();
        click(item);
        click(item2);
        assertSame(root, menu.parent, "clicks inside keep it open");
        click(anchor);
        assertNull(menu.parent, "a click outside closes it");

        PopupMenu message = PopupMenu.createMenu("Error", "It failed", "OK");
        message.showAt(root, -1, -1, false);
        layout();
        click(anchor);
        assertSame(root, message.parent, "a message stays until its button");
        click(((Container) message.getChild(message.childCount() - 1)).getChild(0));
        assertNull(message.parent);
    }

    @Test
    void colourPickerReturnsTheColourTypedInItsHexField() {
        ColorPicker picker = new ColorPicker(0xFF000000);
        Recorder r = new Recorder();
        picker.setListener(r, Integer.valueOf(7));
        show(picker);

        click(picker);
        PopupMenu menu = popup();
        layout();
        Container fields = (Container) ((Container) menu.getChild(0)).getChild(3);
        // Grid cell (1, 10) holds the hex field and (1, 2) the red one.
        TextField hex = (TextField) ((GridLayout) fields.layout).getItem(1, 10);
        click(hex);
        for (int i = hex.describe().length(); i > 0; i--)
            root.supportsMode(8);
        type("FF336699");
        root.supportsFlags(10, false, false); // Enter
        // Red is the second byte of FF336699: 0x33 is 51.
        assertEquals("51", ((TextField) ((GridLayout) fields.layout).getItem(1, 2)).describe(), "the red field follows the hex field");

        Container buttons = (Container) menu.getChild(2);
        click(buttons.getChild(0)); // Ok
        assertNull(menu.parent);
        // 0xFF336699 exceeds Integer.MAX_VALUE, so it is parsed as a long and cast;
        // Integer.parseInt would throw.
        assertEquals(0xFF336699, (int) Long.parseLong(picker.describe(), 16));
        assertSame(picker, r.source);
        assertEquals(Integer.valueOf(7), r.data);
        // The chosen colour is entry 0 of color_history in the copied settings.
        assertEquals(Integer.valueOf(0xFF336699),
                ((JsonArray) ConfigStore.getOrDefault("app", "color_history", new JsonArray())).getOrDefault(0, Integer.valueOf(0)));
    }

    @Test
    void screenRulerReadsTheColourUnderThePointerAndKeepsItOnClick() {
        PictureLoader pic = PictureLoader.create(60, 40, 0, false);
        int[] px = pic.copyPixels(null, false);
        // Every pixel has one colour, so any point under the pointer reads it.
        java.util.Arrays.fill(px, 0xFF12AB34);
        pic.fromPixels(px);
        ImageLabel image = new ImageLabel();
        image.setImage(pic, true);
        show(image);
        ScreenRuler ruler = new ScreenRuler();
        root.add(ruler, -1);
        ruler.refresh2();

        int[] p = at(image);
        root.isValid(p[0], p[1]); // the pointer moves over the picture
        root.canJump(1, p[0], p[1]); // and clicks
        assertNull(ruler.parent, "the click ends the ruler");
        assertEquals(Integer.valueOf(0xFF12AB34),
                ((JsonArray) ConfigStore.getOrDefault("app", "color_history", new JsonArray())).getOrDefault(0, Integer.valueOf(0)));
    }

    @Test
    void fileListKeepsFilesSortedOnceEachWithTheIconOfTheirKind() {
        File[] f = ICONS;
        FileQueue bin = new FileQueue("Drop files here", null, f[0], f[1], f[2], f[3], f[4], f[5]);
        assertEquals(0, bin.count(), "only the placeholder");

        File song = new File(dir, "B-song.mp3"), clip = new File(dir, "a-clip.mkv"), lines = new File(dir, "c-lines.srt"),
                other = new File(dir, "d-data.xyz");
        for (File file : new File[] { song, clip, lines, other })
            assertTrue(bin.addFile(file, null, false, 1));
        assertEquals(false, bin.addFile(song, null, false, 1), "a file is listed once");
        assertEquals(4, bin.count());
        assertEquals(clip, bin.fileAt(0));
        // Sorting ignores case: by plain String order "B-song" (B is 66) would precede "a-clip" (a
        // is 97).
        assertEquals(song, bin.fileAt(1), "sorted by name, whatever the case");
        // Sorted order is clip, song, lines, other, so the icons are film, music, edit and file;
        // picture and puzzle go unused here.
        int[] kinds = { 3, 4, 5, 1 };
        File[] kindIcons = { f[1], f[2], f[3], f[5] };
        for (int i = 0; i < 4; i++) {
            ImageLabel entry = (ImageLabel) bin.getChild(i);
            assertEquals(Integer.valueOf(kinds[i]), entry.command);
            assertEquals(kindIcons[i], entry.imageFile);
            assertTrue(entry.getImage() != null, "the icon is loaded");
        }

        for (File file : new File[] { song, clip, lines, other })
            assertTrue(bin.removeFile(file, null, false));
        assertEquals(false, bin.removeFile(song, null, false));
        assertEquals(0, bin.count(), "the placeholder is back");
    }

    @Test
    void selectListTallerThanTheWindowKeepsItsItemsAndScrollsWithTheWheel() {
        ValuedSelect select = new ValuedSelect();
        for (int i = 0; i < 60; i++)
            select.addItem("item " + i);
        show(select);
        click(select);
        PopupMenu menu = popup();
        BaseWidget last = menu.getChild(59);
        assertTrue(last.bounds.height > 0, "each item keeps its height");
        for (int i = 0; i < 60; i++)
            root.canMoveTo(0, 1, at(last)[0], 300); // wheel down
        assertTrue(at(last)[1] < 600, "the last item comes into the window");
        click(last);
        assertEquals("item 59", select.describe());
    }
}
