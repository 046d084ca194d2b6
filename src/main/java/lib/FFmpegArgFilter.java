/*
 * Renders by passing filterName unchanged to the grabber as one audio filter.
 */
package lib;

public class FFmpegArgFilter extends FFmpegFilterBase {

    @Override
    public final void onRender(FilteredFrameGrabber stream, int pass) {
        stream.addAudioFilter(true, new String[]{this.filterName});
    }
}
