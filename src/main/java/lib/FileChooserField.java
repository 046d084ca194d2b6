/*
 * Text field that shows a chosen file as its parent folder name joined with its own name, and
 * opens the root window's file browser when activated. canJump passes the current folder and name
 * (or nulls), the title, length limit and filter, and registers this field as the listener.
 * onEvent receives the picked File, stores it in absolute form, updates tooltip and text, then
 * fires the event on. measureWidth reserves width for a "..." marker, which paintContent draws
 * over an oval at the right edge.
 */
package lib;

import java.io.File;
import java.io.FilenameFilter;

public final class FileChooserField extends TextField implements EventListener {
    public final String label;
    private final int maxLength;
    private final FilenameFilter filter;
    public File file;
    private int textWidth2 = 0;
    public FileChooserField(final int maxlen, final String title, final FilenameFilter filter) {
        this.setCaption("TextFiler");
        this.maxLength = maxlen;
        this.label = title;
        this.filter = filter;
    }
    public FileChooserField(final int maxlen, final String title) { this(maxlen, title, null); }
    private FileChooserField setFile(final File file, final boolean fire, final int event) {
        this.file = file.getAbsoluteFile();
        this.setToolTip(this.file.getPath());
        this.setTextAndRefresh(FileUtils.join(new String[] {this.file.getParentFile().getName(), this.file.getName()}), true, true);
        // chooseFile passes fire as false, so a file set from code does not notify listeners; only
        // a result from onEvent fires.
        if(fire) super.fire(event, -1, -1);
        return this;
    }
    public final FileChooserField chooseFile(final File file) { return setFile(file, false, 0); }
    @Override public final boolean canJump(final int event, final int x, final int y) { ViewHelper.getRootWindow(this).browse(this.file == null ? null : this.file.getParent(), this.file == null ? null : this.file.getName(), this.label, this.maxLength, this.filter, this, null); return true; }
    @Override public final void paintContent(final Canvas s) {
        super.paintContent(s);
        final int cx, cy, cw, ch;
        // The marker fills the rightmost textWidth2 pixels, so painting relies on the width stored
        // by an earlier measureWidth call.
        cx = paddedBounds.width - this.textWidth2;
        cy = 0;
        cw = this.textWidth2;
        ch = this.paddedBounds.height;
        // The canvas state is saved and restored so the fill colour does not carry over into
        // drawing the "..." text.
        final int prev = s.getState();
        s.setStyle(ViewHelper.getTopContainer(this).style.colorNormalBackground);
        s.fillOval(cx, cy, cw, ch);
        s.setStyle(prev);
        s.drawString("...", cx, cy);
    }
    @Override public final int measureWidth(final Canvas2 canvas, final int size, final int mode, final int remaining, final int flags) {
        // textWidth2 is 4 plus canvas.indexOfName("..."), and another 4 is added to the total as a
        // gap.
        this.textWidth2 = 4 + canvas.indexOfName("...");
        return super.measureWidth(canvas, size, mode, remaining, flags) + 4 + this.textWidth2;
    }
    /**
     * A null target is ignored and the current file is kept.
     */
    @Override public final void onEvent(final int event, final Object target, final Object extra) { if(target == null) return; this.setFile((File)target, true, event); }
}
