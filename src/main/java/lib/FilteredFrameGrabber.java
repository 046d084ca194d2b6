package lib;

import java.io.InputStream;

import org.bytedeco.ffmpeg.global.avfilter;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;

public class FilteredFrameGrabber extends MediaPlayer {
    //  ========================================
    // «VIDEO & AUDIO FILTERS»
    //  ========================================
    private CharBuffer videoFilters = new CharBuffer();
    private CharBuffer audioFilters = new CharBuffer();
    public final void addVideoFilter(boolean isActive, String... filterDetails) {
        if (videoFilters == null) videoFilters = new CharBuffer();
        if (!videoFilters.isEmpty()) videoFilters.appendRepeat(',', 1);
        videoFilters.appendAll(filterDetails);
        if (isActive) reinitFilters();
    }
    public final void clearVideoFilters() {
        videoFilters = null;
        reinitFilters();
    }
    public final void addAudioFilter(boolean isActive, String... filterDetails) {
        if (audioFilters == null) audioFilters = new CharBuffer();
        if (!audioFilters.isEmpty()) audioFilters.appendRepeat(',', 1);
        audioFilters.appendAll(filterDetails);
        if (isActive) reinitFilters();
    }
    public final void clearAudioFilters() {
        audioFilters = null;
        reinitFilters();
    }

    //  ========================================
    // «INTERNAL FILTER LIBRARY»
    //  ========================================
    private int videoFormat = -1, audioFormat = -1, lastVideoFormat = videoFormat, lastAudioFormat = audioFormat;
    private boolean videoFilterActive = false, audioFilterActive = false;
    private FilterGraph filterGraph;
    private void seekFilterGraph(boolean isFilterActive) {
        // Only needed when a format has changed
        if (!(super.buffering && videoFormat != lastVideoFormat || looping && audioFormat != lastAudioFormat)) return;

        // Flush, apply the chosen formats and seek back to the current timestamp
        long timecode = source.getTimestamp();
        source.flush();
        source.setVideoFormat(isFilterActive ? videoFormat : lastVideoFormat);
        source.setAudioFormat(isFilterActive ? audioFormat : lastAudioFormat);
        source.commit();
        if (looping) source.seekAccurate(timecode);
        else         source.seekRelaxed(timecode);
    }
    private void rebuildFilterGraph() {
        // Nothing to do if a graph exists or the grabber isn't running
        if (filterGraph != null) return;
        if (!running) return;

        // Check which types of filter should be active
        boolean isVideo = videoFilters != null && !videoFilters.isEmpty();
        boolean isAudio = audioFilters != null && !audioFilters.isEmpty();

        // Register video and or audio source(s), if necessary
        String videoChain = null, audioChain = null;
        if (isVideo) {
            videoFormat = source.addVideoSource(getChannelCount());
            if (!videoFilterActive) lastVideoFormat = super.getType(); // else the grabber gives the graph's input format
            videoChain = videoFilters + ",format=" + avutil.av_get_pix_fmt_name(lastVideoFormat).getString();
        }
        if (isAudio) {
            audioFormat = source.addAudioSource(getLastIndex());
            if (!audioFilterActive) lastAudioFormat = super.getDuration();
            audioChain = audioFilters + ",aformat=sample_fmts=" + avutil.av_get_sample_fmt_name(lastAudioFormat).getString();
        }

        // Prepare native filter system (only if we need to manipulate it)
        if (isVideo || isAudio) {
            seekFilterGraph(true);
            filterGraph = new FilterGraph(videoChain, audioChain, super.getHeight(), super.getWidth(), super.getFrameCount());
            filterGraph.setVideoFormat(videoFormat);
            filterGraph.setAudioFormat(audioFormat);
            filterGraph.setSampleRate(super.getSampleRate());
            synchronized (avfilter.class) {
                filterGraph.configure(); // graph configuration is serialized across instances
            }
        } else if (lastVideoFormat >= 0 && super.getType() != lastVideoFormat) seekFilterGraph(false);

        // Remember which filters are active
        videoFilterActive = isVideo;
        audioFilterActive = isAudio;
    }
    private void reinitFilters() {
        // Close old filter graph, if necessary (add filters before building a new chain)
        if (!running) return;
        if (filterGraph != null) {
            filterGraph.release();
            filterGraph = null;
        }

        // Build new filter graph
        rebuildFilterGraph();
    }

    @Override
    public void setRange(int width, int height) {
        // Active video filters apply the new size through a scale filter
        if (videoFilterActive) {
            // Clear existing filter graph
            filterGraph.release();
            filterGraph = null;

            // Add a scale filter to the existing video filters by building new graph
            addVideoFilter(true, "scale=", "flags=", switch (source.getScaleFlags()) {
                case swscale.SWS_BICUBIC -> "bicubic";
                case swscale.SWS_BILINEAR -> "bilinear";
                case swscale.SWS_POINT -> "neighbor";
                case swscale.SWS_AREA -> "area";
                default -> "fast_bilinear";
            }, ":w=", Integer.toString(width), ":h=", Integer.toString(height));
        } else super.setRange(width, height); // no filter changes: grabber scales as normal
    }

    //  ====================
    // «PLAYBACK CONTROLS»
    //  ====================
    @Override
    public void prepare() {
        super.prepare(); // turn on decoder resources
        rebuildFilterGraph(); // build the filters
    }

    @Override
    public void close() {
        super.close();
        // the native graph goes with the source; prepare builds a new one
        if (filterGraph != null) filterGraph.release();
        filterGraph = null;
        videoFilterActive = audioFilterActive = false;
    }

    //  ===================================
    // «FRAME HANDLING» post source creation
    //  ===================================
    @Override
    public final int getWidth() {return videoFilterActive ? filterGraph.getWidth() : super.getWidth();} // once video filters are in place, depend on their output
    @Override
    public final int getHeight() {return videoFilterActive ? filterGraph.getHeight() : super.getHeight();} // once video filters are in place, depend on their output
    @Override
    public final int getType() {return videoFilterActive ? filterGraph.getType() : super.getType();} // once video filters are in place, depend on their output
    @Override
    public final int getFrameCount() {return audioFilterActive ? filterGraph.getFrameCount() : super.getFrameCount();} // once audio filters are in place, depend on their output
    @Override
    public final int getDuration() {return audioFilterActive ? filterGraph.getDuration() : super.getDuration();} // once audio filters are in place, depend on their output
    @Override
    public final int getSampleRate() {return audioFilterActive ? filterGraph.getSampleRate() : super.getSampleRate();} // once audio filters are in place, depend on their output

    // Run decoded frames through the active filters
    @Override
    protected Frame2 readFrame(Canvas2 output, boolean isContentOnly, boolean isKeyframeOnly, boolean doAdjustPosition, boolean captionsAreFull, boolean captionsAreTime) {
        // Hand out what the filters still hold (atempo, aresample...) before decoding more
        if (filterGraph != null) {
            try {
                Frame2 queued = filterGraph.pullFrame();
                if (queued != null) return queued;
            } catch (Exception e) {
                // nothing queued
            }
        }
        Frame2 returned = super.readFrame(output, isContentOnly, isKeyframeOnly, doAdjustPosition, captionsAreFull, captionsAreTime);
        if (returned != null && ((videoFilterActive && returned.image != null) ||
            (audioFilterActive && returned.buffers != null))) {
            try {
                // Filter the decoded frame, then replace it with the filtered version
                filterGraph.filterFrame(returned, videoFormat);
                Frame2 filtered = filterGraph.pullFrame();
                if (filtered == null) {
                    // No filtered output yet: drop the decoded data
                    returned.image = null;
                    returned.buffers = null;
                    return returned;
                }
                filtered.timestamp = returned.timestamp;
                return filtered;
            } catch (Exception e) {
                // Fall back to the unfiltered frame
                return returned;
            }
        }
        return returned;
    }
    protected FilteredFrameGrabber(String resource, InputStream source, boolean cache, String format, boolean enabled, String options) {
        super(resource, source, cache, format, 25, enabled, options);
    }
}
