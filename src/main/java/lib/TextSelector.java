/*
 * Shows one selected string from a list, with a downward triangle drawn at the right edge. fire
 * opens a popup menu with one button per item, each passed through decorate so subclasses can
 * adjust it. selected2 holds the current index and is -1 when there is none; the first addItem
 * selects index 0. rebuild snapshots per-item data through writeItem, clears the list, and re-adds
 * each item with readItem. Subclasses keeping parallel lists must therefore call super first and
 * read in the order they wrote.
 */
package lib;

public class TextSelector extends TextButton implements Countable {
    private final ObjectList2 items = new ObjectList();
    public int selected2 = -1;
    public TextSelector() { setCaption("TextSelect"); }
    public final TextSelector addAll(final String... texts) { for(final String s : texts) this.addItem(s); return this; }
    public TextSelector addItem(String s) { this.items.add(s); if(this.selected2 < 0) this.selected2 = 0; return this; }
    /**
     * A negative index from indexOf passes selectIndex's bounds check and leaves nothing selected.
     */
    @Override public final TextSelector setTextAndRefresh(final String text, final boolean refresh, final boolean layout) { return this.selectIndex(this.indexOf(text), refresh, layout); }
    /**
     * Unlike setTextAndRefresh, an unknown name is ignored and nothing fires.
     */
    public final TextSelector setSelectedName(final String s) { final int i = this.indexOf(s); if(i < 0) return this; this.selected2 = i; this.propagateLayout(this, null); return this; }
    public final int indexOf(final String s) { return this.items.indexOf(s); }
    public final int size() { return this.items.size(); }
    /**
     * Returns the selected index, not the item count that size gives.
     */
    @Override public final int getSize() { return selected2; }
    /**
     * Only the upper bound is checked, so a negative index is accepted and means no selection.
     * Reselecting the same index fires again when refresh is set but never lays out.
     */
    public final TextSelector selectIndex(final int i, final boolean refresh, final boolean layout) {
        if(i >= this.items.size()) throw new IndexOutOfBoundsException(String.valueOf(i));
        if(this.selected2 == i) {
            if(refresh) super.fire(i, -1, -1);
        }
        else {
            this.selected2 = i;
            if(refresh) super.fire(i, -1, -1);
            if(layout) this.propagateLayout(this, null);
        }
        return this;
    }
    public TextButton decorate(TextButton button, int x) { return button; }
    @Override public final void fire(final int e, final int x, final int y) {
        if(isEmpty()) return;
        final PopupMenu menu = new PopupMenu();
        final SelectListener listener = new SelectListener(this, (byte)0);
        int maxLen = 0;
        for(int k = items.size(); --k >= 0;) maxLen = MathUtils.max(maxLen, ((String)items.get(k)).length());
        // Shift binds looser than minus, so this is (4 - min(4, maxLen)) * 8: a longest label of 1
        // char gives 24, and 4 or more gives 0.
        final int pad = 4 - MathUtils.min(4, maxLen) << 3;
        for(int i = 0, n = this.items.size(); i < n; i++) {
            TextButton item;
            (item = new TextButton()).setTextAndRefresh((String)this.items.get(i), true, true).setListener(listener, menu);
            item.style.setPadding(item.style.paddingTop, item.style.paddingBottom, pad, pad, true);
            menu.add(decorate(item, i), -1);
        }
        // The menu is anchored to this button at the selected index.
        menu.showAt(this, this.selected2, 0, true);
    }
    public TextSelector clearItems() { this.items.clear(); this.selected2 = -1; return this; }
    // Hook for subclasses to save per-item data before the list is rebuilt
    public void writeItem(final ObjectList2 data, final int i) {
    }
    // Hook for subclasses to restore per-item data after the list is rebuilt
    public void readItem(final ObjectList2 data, final int i) {
    }
    public final void rebuild() {
        final ParallelArrayMap tmp = new ParallelArrayMap(this.size());
        for(int i = 0, n = this.size(); i < n; i++) {
            final ObjectList data = new ObjectList();
            tmp.put(this.itemAt(i), data);
            this.writeItem(data, i);
        }
        // clearItems resets the selection to -1 and the first addItem then picks 0, so a rebuild
        // does not keep the earlier selection.
        this.clearItems();
        for(int i = 0, n = tmp.size(); i < n; i++) {
            final String key = (String)tmp.keyAt(i);
            this.addItem(key);
            this.readItem((ObjectList2)tmp.valueAt(i), i);
        }
    }
    @Override public final boolean isEmpty() { return this.selected2 < 0 || this.selected2 >= this.items.size(); }
    @Override public final String describe() { return this.selected2 < 0 ? null : this.itemAt(this.selected2); }
    public final String itemAt(final int i) { return (String)this.items.get(i); }
    /**
     * Draws a triangle as wide as the scaled 'H' measure, flush with the right content edge and
     * pointing down. For c 10 and rem 100, its corners are at 90 and 100 and its tip at 95, with a
     * height of half the canvas width centred vertically.
     */
    @Override public final void paintContent(final Canvas s) {
        super.paintContent(s);
        final int c = Concurrency.scaleIntByPercent(s.writeChar('H'), 100);
        final int c2 = Concurrency.scaleIntByPercent(s.getWidth(), 50);
        final int rem = this.getRemaining() - this.style.offsetRight - this.style.offsetLeft;
        final int left = rem - c, right = rem;
        final int ctr = rem - c + c / 2;
        final int yCtr = (this.paddedBounds.height - c2) / 2;
        final int top = yCtr, btm = yCtr + c2;
        s.drawPolygon(new int[] {left, right, ctr}, new int[] {top, top, btm});
    }
    /**
     * Width is the widest label plus 125% of the 'H' measure, leaving room for the triangle.
     */
    @Override public final int measureWidth(final Canvas2 canvas, final int size, final int mode, final int remaining, final int flags) {
        canvas.configure(this.style.getFont());
        int w = 0;
        for(int i = this.items.size(); --i >= 0;) {
            final int tmp;
            if((tmp = canvas.indexOfName((String)this.items.get(i))) > w) w = tmp;
        }
        return w + Concurrency.scaleIntByPercent(canvas.writeChar('H'), 125);
    }
    /**
     * Selects the named item without firing, and the rename argument decides whether to lay out
     * again.
     */
    @Override public final FontBuilder withFamily(final String text, final boolean rename) {
        return setTextAndRefresh(text, false, rename);
    }
}
