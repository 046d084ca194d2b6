/*
 * A ScaleNumber that also draws colored marks, with marks mapping a color key to a Long position.
 * measureWidth stores the text width in markerWidth. Unless the buffer is released,
 * propagateLayout then uses markerWidth, together with getRemaining(), to size the rect at the
 * bar's origin.
 */
package lib;

import java.util.Map;

public class MarkerBar extends ScaleNumber {

	final SortedMap marks = new FlexMap();
	private int markerWidth = 8;

	@Override
	public final int measureWidth(Canvas2 text, int availableWidth,
			int availableHeight, int fixedWidth, int fixedHeight) {
		int widthUsed;
		widthUsed = super.measureWidth(text, availableWidth, availableHeight, fixedWidth, fixedHeight);
		markerWidth = text.getWidth();
		return widthUsed;
	}

	@Override
	public final void propagateLayout(BaseWidget view, Rect rect) {
		if (isBufferReleased()) {
			super.propagateLayout(view, rect);
			return;
		}
		super.propagateLayout(view, new Rect(bounds.x, bounds.y,
			getRemaining(), markerWidth));
	}

	@Override
	public final void drawPoints(Traversable value, Canvas canvas, long scale, int sub, int p_, int q) {
		int x;
		super.drawPoints(
			value, canvas, scale, sub, p_, q
		);
		// Each mark is drawn as a small arrow in its own color
		for (Map.Entry mark : (Iterable<Map.Entry>) marks.keys()) {
			canvas.setStyle(((Integer) mark.getKey()).intValue());
			// The position is scaled from value units to pixels by sub / scale. For example, sub
			// 400, scale 1000 and a mark at 250 give x 100.
			x = (int) (((double) sub / scale) * ((Long) mark
				.getValue()).longValue());
			// The two outer lines run from one pixel either side at the top down to x at height q,
			// while the centre line reaches p_.
			canvas.drawLine(x - 1, 0, x, q);
			canvas.drawLine(x, 0, x, p_);
			canvas.drawLine(x + 1, 0, x, q);
		}
	}

}
