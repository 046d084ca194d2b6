/*
 * Image viewer with a movable cross marker drawn at a stored point. Each move handles a 14×14
 * square around the marker both before and after the point changes, so the old spot and the new
 * spot are both covered.
 */
package lib;

public final class HandleWidget extends ImageViewer {
    public final Point2 marker = new Point2(0, 0);
    private HandleWidget() { }
    public HandleWidget(final byte b) { this(); }
    @Override public final Appearance createStyle() { return super.createStyle().setColorsNotified(0x00123456, 0x00123456, 0xff000000, 0xffffffff, 0x00123456, 0x00123456); }
    
    private void refreshHandle(final boolean paint) {
        // The square is placed from the marker's getMinimum and getMaximum plus the bounds and
        // style offsets, reaching 7 pixels to each side.
        final Rect area = new Rect(bounds.x + marker.getMinimum() + style.offsetLeft - 7, bounds.y + marker.getMaximum() + style.offsetTop - 7, 14, 14);
        if(paint) propagateLayout(this, area);
        else ViewHelper.resizeTo(this, area);
    }
    public final void moveTo(final int x, final int y) {
        refreshHandle(false);
        marker.set(x, y);
        refreshHandle(true);
    }
    @Override public final void paintContent(final Canvas sink) {
        super.paintContent(sink);
        sink.setStyle(style.colorSelected);
        // A size-5 cross in the selected colour goes under a size-4 cross in the background
        // colour, which gives an outlined mark.
        sink.drawCross(marker.x, marker.y, 5);
        sink.setStyle(style.colorSelectedBackground);
        sink.drawCross(marker.x, marker.y, 4);
    }
    @Override public final void fire(final int event, final int x, final int y) {
        refreshHandle(false);
        marker.set(x, y);
        // The marker is updated before the superclass fire, so listeners see the new point.
        super.fire(event, x, y);
        refreshHandle(true);
    }
}
