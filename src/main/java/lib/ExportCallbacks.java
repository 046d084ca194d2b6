/*
 * Declares abstract callbacks that an export driver invokes as layers are added, laid out and
 * removed, and as each video or audio frame is decoded. One extra method queries the audio track.
 * The class holds no state and no implementation, so a subclass must supply every method.
 */
package lib;

public abstract class ExportCallbacks
{
	protected abstract void onAdd(Layer t, int f);

	protected abstract void onRemove(Layer t, int f);

	protected abstract void onStop(int f);

	protected abstract int getAudioTrack();

	protected abstract void onText(int index, String fontName, int fontSize, int color);

	protected abstract void onGeometry(int index, int offsetX, int offsetY, float scaleX, float scaleY);

	protected abstract void onLayout(Layer t, int f, int areaX, int areaY, int width, int height, int frameX, int frameY, int frameWidth, int frameHeight, int reserved0,
			int reserved1, int reserved2, int renderedText, PictureLoader subtitleBackground, int backgroundColor, ObjectList2 filters);

	protected abstract void onVideoFrame(int f, long position, MediaStream s, Frame2 frame);

	protected abstract void onAudioFrame(int f, long position, MediaStream s, Frame2 frame);
}
