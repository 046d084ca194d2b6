/*
 * An overlay that paints a frames-per-second figure over the base content, with a one-pixel black
 * shadow under white text.
 */
package lib;

public class FpsOverlay extends OverlayLayer {

	private long lastTimeMillis = 0;
	/**
	 * Starting above the limit makes the first paint reset the window.
	 */
	private int frameCount = 90;

	@Override
	public void paintContent(Canvas canvas) {
		super.paintContent(canvas);

		// Restart the measuring window every 90 frames
		if (++frameCount > 90) {
			frameCount = 0;
			lastTimeMillis = System.currentTimeMillis();
		}

		long time;
		// Frames since the window start are divided by the elapsed seconds, with a divisor of at
		// least 1. For example, 45 frames after 3 s gives 15.
		int value = (int) (frameCount / Math
			.max(1, (time = System.currentTimeMillis() - lastTimeMillis) / 1000.0));

		// Draw the value with a black shadow
		canvas.setColor(style.getColor());
		canvas.setStyle(0xff_00_00_00);
		canvas.drawString(String.valueOf(value), 1, 1);
		canvas.setStyle(0xff_ff_ff_ff);
		canvas.drawString(String.valueOf(value), 0, 0);
	}

}
