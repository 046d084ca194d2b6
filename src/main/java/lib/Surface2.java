package lib;

public interface Surface2 {
	int getHeight();
	Canvas2 getCanvas();
}
