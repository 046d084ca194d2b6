/*
 * Exposes an integer scale type and a canvas for drawing on.
 */
package lib;

public interface Surface2 {
	int getScaleType();
	Canvas2 getCanvas();
}
