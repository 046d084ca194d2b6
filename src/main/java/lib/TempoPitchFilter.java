/*
 * Builds an FFmpeg audio chain from rate. asetrate scales the source sample rate by rate, atempo
 * by 1/rate restores the duration, and aresample returns to the source rate, so pitch changes
 * while length stays the same.
 */
package lib;

public class TempoPitchFilter extends RateFilterBase {

    @Override
    public final void onRender(FilteredFrameGrabber stream, int pass) {
        double sampleRate;
        // The source sample rate is read once and used both to scale the rate and as the resample
        // target.
        sampleRate = stream.source.getSampleRate();
        CharBuffer text = new CharBuffer();
        text.append("asetrate=");
        text.append(Double.valueOf(sampleRate));
        text.append("*");
        text.append(Float.valueOf(this.rate));
        text.appendRepeat(',', 1);
        text.append("atempo=");
        text.append("1/");
        text.append(Float.valueOf(this.rate));
        text.appendRepeat(',', 1);
        text.append("aresample=");
        text.append(Double.valueOf(sampleRate));
        stream.addAudioFilter(true, new String[]{text.toString()});
    }
}
