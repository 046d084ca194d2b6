package lib;

import lombok.SneakyThrows;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.Frame;

/** FFmpeg filter graph for one video chain and one audio chain: JavaCV's {@link FFmpegFrameFilter}
 *  under the names {@link FilteredFrameGrabber} uses. Frames are pushed with {@link #filterFrame} and
 *  taken out with {@link #pullFrame}.
 */
public class FilterGraph extends FFmpegFrameFilter {
    private final Frame2 frame = new Frame2();

    public FilterGraph(String videoFilters, String audioFilters, int height, int width, int audioChannels) {
        super(videoFilters, audioFilters, width, height, audioChannels);
    }

    public void setVideoFormat(int pixelFormat) {setPixelFormat(pixelFormat);}
    // one plane of mono samples is pushed as the packed format
    public void setAudioFormat(int sampleFormat) {setSampleFormat(getAudioChannels() > 1 || sampleFormat < 0 ? sampleFormat : avutil.av_get_packed_sample_fmt(sampleFormat));}

    /** build the graph */
    @SneakyThrows
    public void configure() {start();}
    @Override
    @SneakyThrows
    public void release() {super.release();}

    // Output of the graph once configured
    public int getWidth() {return getImageWidth();}
    public int getHeight() {return getImageHeight();}
    public int getType() {return getPixelFormat();}
    public int getFrameCount() {return getAudioChannels();}
    public int getDuration() {return getSampleFormat();}

    public void filterFrame(Frame2 in, int pixelFormat) throws FrameGrabberException {
        try {
            push(GrabberBase.toFrame(in), pixelFormat);
        } catch (Exception e) {
            throw new FrameGrabberException(e.getMessage(), e);
        }
    }
    /** the next filtered frame, or null when the graph needs more input */
    public Frame2 pullFrame() throws FrameGrabberException {
        try {
            Frame pulled = pull();
            // JavaCV counts the channels from the row stride, which FFmpeg may pad: the pixel format gives them
            if (pulled != null && pulled.image != null) pulled.imageChannels = avutil.av_get_bits_per_pixel(avutil.av_pix_fmt_desc_get(getPixelFormat())) / 8;
            return pulled == null ? null : GrabberBase.fill(pulled, frame);
        } catch (Exception e) {
            throw new FrameGrabberException(e.getMessage(), e);
        }
    }
}
