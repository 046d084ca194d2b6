package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The drawing layer: widgets laid out and painted into a picture, the clip of an incremental paint, the providers. */
class UiDrawTest {
    private static final int ROOT_BG = 0xFF2040A0;
    private static final int LABEL_BG = 0xFF008000;
    private static final int TEXT = 0xFFFFFF00;

    /**
     * The factory is registered once, before any test makes a picture.
     */
    @BeforeAll
    static void providers() {
        PictureLoader.register(new AwtImageFactory());
    }

    private static Container tree(TextLabel label) {
        Container root = new Container();
        // Each call repeats one pair three times, so whichever pair is painted, the colours are
        // ROOT_BG, TEXT and LABEL_BG.
        root.style.setColors(0xFF000000, ROOT_BG, 0xFF000000, ROOT_BG, 0xFF000000, ROOT_BG);
        label.setTextAndRefresh("Hello", true, true);
        label.style.setColors(TEXT, LABEL_BG, TEXT, LABEL_BG, TEXT, LABEL_BG);
        root.add(label, -1);
        return root;
    }

    /**
     * Counts exact matches in the half-open box [x0, x1) x [y0, y1); blended edge pixels of the
     * text don't count.
     */
    private static int count(PictureLoader pic, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (pic.getPixel(x, y) == color)
                    n++;
        return n;
    }

    @Test
    void widgetTreePaintsItsTextAndColours() {
        TextLabel label = new TextLabel();
        Container root = tree(label);
        PictureLoader pic = PictureLoader.create(200, 60, 0, false);
        Canvas canvas = pic.getCanvas();
        root.layout(canvas, 0, 0, 200, (byte) 3, 60, (byte) 3);
        root.draw(canvas);

        Rect b = label.bounds;
        assertTrue(b.width > 10 && b.height > 5, b.toString());
        // The bottom-right pixel is expected outside the label, so it shows the root's background.
        assertEquals(ROOT_BG, pic.getPixel(199, 59));
        // The label's bounds may reach past the 200 x 60 picture; clipping keeps getPixel inside
        // it.
        int right = Math.min(200, b.getRight()), bottom = Math.min(60, b.getBottom());
        assertTrue(count(pic, LABEL_BG, b.x, b.y, right, bottom) > 0, "label background");
        // More than ten text pixels means the glyphs were painted, not only the label's
        // background.
        assertTrue(count(pic, TEXT, b.x, b.y, right, bottom) > 10, "text pixels");
        assertEquals(0, count(pic, TEXT, 0, bottom, 200, 60), "text outside the label");
    }

    @Test
    void incrementalPaintOnlyRedrawsThePendingArea() {
        TextLabel label = new TextLabel();
        Container root = tree(label);
        GameCanvas form = new GameCanvas(root);
        PictureLoader pic = PictureLoader.create(200, 60, 0, false);
        root.layout(pic.getCanvas(), 0, 0, 200, (byte) 3, 60, (byte) 3);
        form.render(pic.getCanvas(), false);
        assertEquals(ROOT_BG, pic.getPixel(199, 59));

        root.style.setColors(0xFF000000, 0xFFFF0000, 0xFF000000, 0xFFFF0000, 0xFF000000, 0xFFFF0000);
        // Only the 50 x 20 box from (150, 40) is pending: it holds (199, 59), which turns red, but
        // not (140, 59).
        form.postEvent(new Rect(150, 40, 50, 20));
        form.render(pic.getCanvas(), true);
        assertEquals(0xFFFF0000, pic.getPixel(199, 59));
        assertEquals(ROOT_BG, pic.getPixel(140, 59));

        // nothing pending: the whole picture is painted
        form.render(pic.getCanvas(), true);
        assertEquals(0xFFFF0000, pic.getPixel(140, 59));
    }

    @Test
    void themeEntryOfTheCaptionStylesTheWidget() {
        TextLabel label = new TextLabel();
        // the theme (melib.style.file) entry "TextLabel" gives its padding
        JsonObject entry = (JsonObject) ViewHelper.loadStyleSheet().get("TextLabel");
        assertEquals(entry.get("paddingLeft"), label.style.paddingLeft);
        assertEquals(entry.get("paddingTop"), label.style.paddingTop);
        // offsetLeft is margin plus border plus padding: margin 0, border 1 and padding 4 give 5.
        assertEquals(label.style.marginLeft + label.style.borderSize + label.style.paddingLeft, label.style.offsetLeft);
        // sides are (top, bottom, left, right); -1 keeps a side
        label.style.setMargin(-1, -1, 7, -1, false);
        assertEquals(7, label.style.marginLeft);
        assertEquals(7 + label.style.borderSize + label.style.paddingLeft, label.style.offsetLeft);
        assertEquals(label.style.marginTop + label.style.borderSize + label.style.paddingTop, label.style.offsetTop);
    }

    @Test
    void providersMakeLoadAndWritePictures(@org.junit.jupiter.api.io.TempDir File dir) throws IOException {
        assertNotNull(PictureLoader.createFromName(null), "no icon name at start-up");
        assertNotNull(PictureLoader.createFromName("film.png"), "icon of the icon set");

        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        PictureLoader pic = (PictureLoader) PictureLoader.createFrom(img);
        int[] px = pic.copyPixels(null, false);
        // Index 4 of the row-major 3 x 2 array is row 1, column 1 (1 * 3 + 1), hence img.getRGB(1,
        // 1).
        px[4] = 0xFF00FF00;
        if (!pic.hasAlpha())
            pic.fromPixels(px);
        assertEquals(0xFF00FF00, img.getRGB(1, 1));

        File f = new File(dir, "p.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            pic.writeTo(out, true, "png", 0);
        }
        PictureLoader back = PictureLoader.createFromFile(f);
        // The picture read back is expected to report 3, the width written.
        assertEquals(3, back.getRemaining());
        assertEquals(0xFF00FF00, back.getPixel(1, 1));
        assertThrows(IOException.class, () -> PictureLoader.createFromFile(new File(dir, "missing.png")));
    }
}
