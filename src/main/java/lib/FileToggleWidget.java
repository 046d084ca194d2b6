/*
 * Image button that switches between two picture sources. The primary one is defaultFile if set,
 * otherwise the last picture given to setImage; the secondary one comes from the public file
 * field. applySource does nothing when the requested side is already shown, so repeated calls
 * neither reload nor fire. A click flips the side and fires the event, and isEnabled reports
 * whether the secondary side is showing.
 */
package lib;

import java.io.File;

public final class FileToggleWidget extends ImageButton implements Toggleable {
    private Picture fallbackSource = null;
    private File defaultFile = null;
    public File file = null;
    public boolean useSecondary = false;
    
    @Override public final Appearance createStyle() { return super.createStyle().setBorderAndColor(0, 0x00123456); }
    /**
     * The picture is remembered as the primary fallback. applySource calls super.setImage
     * directly, so loading the secondary side does not overwrite it.
     */
    @Override public final ImageLabel setImage(final Picture picture, final boolean repack) { fallbackSource = picture; return super.setImage(picture, repack); }
    private void applySource(final boolean secondary, final int event, final int x, final int y, final boolean propagate) {
        if(useSecondary == secondary) return;
        useSecondary = secondary;
        if(secondary) {
            // A null file clears the image instead of keeping the one shown before.
            if(file == null) super.setImage((Picture)null, true);
            else super.setImageFile(file);
        }
        else {
            if(defaultFile == null) super.setImage(fallbackSource, true);
            else super.setImageFile(defaultFile);
        }
        if(propagate) super.fire(event, x, y);
    }
    public final FileToggleWidget setSecondary(final boolean secondary, final boolean propagate) { applySource(secondary, 0, 0, 0, propagate); return this; }
    public final FileToggleWidget setSecondaryOnly(final boolean secondary) { return setSecondary(secondary, true); }
    @Override public final boolean isEnabled() { return useSecondary; }
    @Override public final void fire(final int event, final int x, final int y) { applySource(!useSecondary, event, x, y, true); }
    @Override public final Toggleable setEnabled2(final boolean m) { return setSecondary(m, true); }
    /**
     * The file is stored as the primary source before loading, so switching back from the
     * secondary side loads it again.
     */
    @Override public final ImageLabel setImageFile(final File file) { return super.setImageFile(this.defaultFile = file); }
}
