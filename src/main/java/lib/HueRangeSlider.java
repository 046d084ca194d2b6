/*
 * Paints a hue strip in which each pixel row y holds the color hsbToRgb gives for y at full
 * saturation and brightness, and marks a band from start to end over it. isInside records on press
 * which part was grabbed. canMove shifts and clamps start and end by the pointer delta, then lays
 * out again. canJump ends the drag and fires. The strip counts as vertical when it is taller than
 * wide. updateLayout recomputes the band's pixel geometry and must run after every change to start
 * or end, which setRange and canMove both do.
 */
package lib;

public final class HueRangeSlider extends Button {
    public int start = 0, end;
    /**
     * grabbedHandle is -1 for no drag, 0 for the whole band, 1 for start and 2 for end.
     */
    private int trackLength, crossLength, startPx, sizePx, grabbedHandle = -1, dragStart;
    private final PictureLoader palette;
    private HueRangeSlider() {
        this.setCaption("ColorRanger");
        this.palette = PictureLoader.create(16, 360, 0, true);
        int y, i;
        int[] buffer = this.palette.copyPixels(null, false);
        int width = this.palette.getRemaining(), height = this.palette.getFlags(), offset, c;
        for(y = 0; y < height; y++) for(offset = y * width, i = offset + width, c = ColorRange.hsbToRgb(y, 1f, 1f); offset < i; offset++) buffer[offset] = c;
        if(!this.palette.hasAlpha()) this.palette.fromPixels(buffer);
        this.start = 0; this.end = 90;
        // Inner sizes are 2 less than the strip to leave a one-pixel black border on each side;
        // updateLayout then replaces the one along the track with the band length.
        trackLength = this.palette.getRemaining() - 2;
        crossLength = this.palette.getFlags() - 2;
        this.updateLayout();
    }
    private HueRangeSlider(final byte b) { this(); }
    public HueRangeSlider(final char c) { this((byte)0); }
    public final void setRange(final int start, final int end) { this.start = start; this.end = end; this.updateLayout(); }
    private boolean isVertical() { return this.palette.getFlags() > this.palette.getRemaining(); }
    /**
     * For the initial range 0 to 90, startPx is 1, sizePx is 90 and the inner length along the
     * track is 88.
     */
    private void updateLayout() {
        startPx = start + 1;
        sizePx = end - start;
        if(isVertical()) crossLength = sizePx - 2;
        else trackLength = sizePx - 2;
    }
    /**
     * A black band spans start to end across the full cross width, then a white rectangle inset by
     * one pixel fills it.
     */
    @Override public final void paintContent(final Canvas s) {
        s.drawPicture(this.palette, 0, 0);
        s.setStyle(0xff000000);
        if(isVertical()) {
            s.fillRect(0, start, palette.getRemaining(), sizePx);
            s.setStyle(0xffffffff);
            s.fillRect(1, startPx, trackLength, crossLength);
        }
        else {
            s.fillRect(start, 0, sizePx, this.palette.getFlags());
            s.setStyle(0xffffffff);
            s.fillRect(startPx, 1, trackLength, crossLength);
        }
    }
    @Override public final boolean isLongPressEnabled() { return true; }
    /**
     * The pointer is taken relative to the widget's offset. Start wins when both edges lie within
     * 8 pixels, so a band only 2 wide can only be grown from its start edge. Any other point grabs
     * the whole band. It always returns true.
     */
    @Override public final boolean isInside(final int e, final int x, final int y) {
        final boolean vertical = this.isVertical();
        final int pivot = vertical ? y - this.style.offsetTop : x - this.style.offsetLeft;
        if(MathUtils.abs(pivot - this.start) <= 8) this.grabbedHandle = 1;
        else if(MathUtils.abs(pivot - this.end) <= 8) this.grabbedHandle = 2;
        else this.grabbedHandle = 0;
        // The raw coordinate is stored because canMove subtracts raw coordinates.
        this.dragStart = vertical ? y : x;
        return true;
    }
    @Override public final boolean canMove(final int e, final int x, int y) {
        final boolean vertical = this.isVertical();
        // For a horizontal strip, y is reused as the coordinate along the track.
        if(!vertical) y = x;
        switch(this.grabbedHandle) {
            case 1:
                this.start += y - this.dragStart;
                break;
            case 2:
                this.end += y - this.dragStart;
                break;
            case 0:
                this.start += y - this.dragStart;
                this.end += y - this.dragStart;
                break;
            default: return true;
        }
        // Moving below zero keeps the band width: start -5 and end 85 become 0 and 90. Only end is
        // capped at the strip length, so pushing the whole band past the far edge narrows it.
        if(this.start < 0) { this.end -= this.start; this.start = 0; }
        if(this.end < this.start + 2) this.end = this.start + 2;
        else if(vertical && this.end > this.palette.getFlags()) this.end = this.palette.getFlags();
        else if(!vertical && this.end > this.palette.getRemaining()) this.end = this.palette.getRemaining();
        this.updateLayout();
        // Resetting dragStart makes the next move apply only the new delta.
        this.dragStart = y;
        propagateLayout(this, null);
        return true;
    }
    /**
     * fire receives the negated event code.
     */
    @Override public final boolean canJump(final int e, final int x, final int y) { grabbedHandle = -1; fire(-e, x, y); return true; }
    @Override public final int measureWidth(final Canvas2 canvas, final int size, final int mode, final int remaining, final int flags) { return palette.getRemaining(); }
    @Override public final int measureHeight(Canvas2 canvas, int size, int mode, int remaining, int flags) { return palette.getFlags(); }
}
