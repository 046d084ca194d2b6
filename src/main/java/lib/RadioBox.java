/*
 * A check box that joins a shared list of radio boxes. Checking one box first unchecks every
 * member of that list through the base-class setter, so the group-aware override is skipped and
 * does not recurse. Unchecking directly is ignored while the box is in a group.
 */
package lib;

public final class RadioBox extends CheckBox {

    /**
     * Scans from the end and returns the index of the last checked member, or -1; `rb.group` must
     * not be null.
     */
    public static int findCheckedIndex(RadioBox rb) {
        ObjectList2 group = rb.group;
        int i = group.size();
        while (--i >= 0) {
            if (((RadioBox) group.get(i)).checked) {
                return i;
            }
        }
        return -1;
    }

    /** Group of radio boxes this one belongs to */
    public ObjectList2 group;

    public RadioBox() {
        setCaption("RadioBox");
    }

    public final RadioBox setGroup(ObjectList2 group) {
        // Leaves the old group so the box is listed in only one.
        if (this.group != null) {
            this.group.remove(this);
        }
        this.group = group;
        group.add(this);
        // The first box to join a group becomes checked, so the group starts with a selection.
        if (group.size() == 1) {
            setCheckedInternal(true, 0, 0, 0);
        }
        return this;
    }

    private void setCheckedInternal(boolean checked, int modifiers, int rX, int rY) {
        super.setCheckedState(checked, modifiers, rX, rY);
    }

    @Override
    protected final void setCheckedState(boolean checked, int modifiers, int rX, int rY) {
        if (checked == this.checked) return;
        ObjectList2 group = this.group;
        if (group != null) {
            // A box that is alone in its group keeps its state.
            if (group.size() == 1) {
                return;
            }
            if (!checked) {
                return;
            }
            int i = group.size();
            while (--i >= 0) {
                ((RadioBox) group.get(i)).setCheckedInternal(false, modifiers, rX, rY);
            }
        }
        setCheckedInternal(checked, modifiers, rX, rY);
    }

    /**
     * Draws with the color scaled to 75 percent
     */
    @Override
    protected final void drawRect(Canvas gfx, int side, int maxX, int minY, int color) {
        // Dims the color: 75 percent of the given value.
        super.drawRect(
                gfx, side, maxX, minY, Concurrency.scaleIntByPercent(color, 75));
    }
}
