/*
 * Builds a settings page that lists the streams of the current clip's group as check boxes above
 * an encoder settings grid, then reads those widgets back into a ConvertOptions that is queued as
 * a MediaConverter job. populate adds children in an order that readStreams depends on: check
 * boxes first, then a divider, and the grid panel as the last child. readStreams collects the
 * checked streams and reads grid cells at fixed row offsets from streamOffset. It then calls
 * resolveFormat, which fills in an output codec string when none is set yet.
 */
package lib;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.Pointer;

/**
 * Settings page for converting streams.
 * <p>
 * Lists the streams of the active clip group as check boxes and adds the encoder
 * settings below them.
 */
public final class AudioStreamPage extends PanelBuilder {
    /**
     * One listener instance is shared by every stream check box, and each registration passes 0 as
     * its argument.
     */
    private static final ElementVisitor TRACK_SETTER;

    static {
        TRACK_SETTER = new TrackSetter();
    }

    /**
     * 10011 is also the resource key that populateDetails uses for the queued job's title.
     */
    @Override
    final int getIndex() {
        return 10011;
    }

    @Override
    final void populate(Container container, ActionDispatcher dispatch, Layer layer) {
        container.layout = new FlexLayout((byte) 16);
        var strings = dispatch.resources;
        // The clip shown in the player view decides which group is listed; a current file that is
        // not a Clip fails this cast with ClassCastException.
        TypeEntry active = (Clip) dispatch.session.getWorkspace().getPanelOne().getTrackView().
            getPlayerView().currentFile;
        // This is set only when the active clip is met while walking its own group.
        int selIndex = -1;
        // Add tracks as checkboxes
        var group = active.group;
        for (int i = 0, cnt = group.size(); i < cnt; i++) {
            var clip = (Clip) group.get(i);
            var checkbox = new CheckBox();
            // Any type code other than the three listed gets the generic label from resource 206.
            String text = switch (clip.getTypeCode()) {
                case 97 -> strings.getString(202, null);
                case 115 -> strings.getString(203, null);
                case 118 -> strings.getString(201, null);
                default -> strings.getString(206, null);
            };
            // The label joins, with single spaces, the type label, resource 500, the clip width
            // and its descriptor.
            checkbox.setTextAndRefresh(new StringBuilder(String.valueOf(text)).append(" ").append(strings.getString(500, null))
                .append(" ").append(((TypeEntry) clip).width).append(" ").append(clip.getDescriptor()).toString(), true, true);
            ((Button) checkbox).tag = new TripleEntry(clip.index2, clip.getTypeCode(), clip.label);
            // The tag holds the stream index, type code and label, and readStreams later copies it
            // into the options.
            checkbox.setListener(TRACK_SETTER, Integer.valueOf(0));
            container.add(checkbox, -1);
            // This is an identity comparison, and because the box was just added, childCount() - 1
            // is its position.
            if (clip == active)
                selIndex = container.childCount() - 1;
        }
        // Keeps the active clip's box so it can be enabled once the settings grid exists.
        var selector = (Toggleable) container.getChild(selIndex);
        // Separator
        container.add(new DividerLine(1), -1);
        // Encoding parameters
        var panel = (Container) new FocusContainer();
        // The grid panel must stay the last child, because readStreams finds it at childCount() -
        // 1.
        container.add(panel, -1);
        panel.layout = new GridLayout();
        // Clip of type 118 that the encoder settings are based on
        var sourceClip = (ScaledClip) TypeEntry.findMatch(layer, 118, false);
        EncoderSettings.addRateSettings(panel, layer, sourceClip, dispatch);
        EncoderSettings.addFrameSettings(panel, layer, sourceClip != null, dispatch);
        EncoderSettings.bindFileFormatHandler(panel, sourceClip != null);
        selector.setEnabled2(true);
    }

    /**
     * Leaves an existing codec as it is. Otherwise it takes codecId or, when codecId holds the
     * Integer.MIN_VALUE marker, probes the input for the first selected stream, so in that case
     * streams must not be empty.
     */
    private static void resolveFormat(ConvertOptions cp) {
        if (cp.codec != null)
            return;
        int codec;
        if ((codec = cp.codecId) == Integer.MIN_VALUE) {
            // Detect the codec of the first selected stream
            var detector = new FormatProbe();
            detector.open(cp.inputFile.getPath());
            codec = detector.detect((Integer) ((TripleEntry) cp.streams.get(0)).key);
            // The probe context is closed before mapping, so only the codec id outlives the probe.
            avformat.avformat_close_input(detector.context);
        }

        // Fixed ids map straight to an extension string, and six different ids all give "wav".
        switch (codec) {
            case 65536, 65538, 65544, 65546, 65557, 65569 -> cp.codec = "wav";
            case 86017 -> cp.codec = "mp3";
            case 86018 -> cp.codec = "aac";
            case 86019 -> cp.codec = "ac3";
            case 86021 -> cp.codec = "oga";
            case 86028 -> cp.codec = "flac";
            case 86076 -> cp.codec = "opus";
            default -> {
                // Collect the extensions of muxers that accept the encoder, exact audio matches first
                var list = new ObjectList();
                AVCodec encoder;
                if ((encoder = avcodec.avcodec_find_encoder(codec)) != null) {
                    AVOutputFormat type;
                    // The empty Pointer is the iteration state that av_muxer_iterate advances; it
                    // returns each registered muxer in turn and then null.
                    var iter = new Pointer();
                    while ((type = avformat.av_muxer_iterate(iter)) != null) {
                        if (type.extensions() == null || !Bytes.isCompatible(type, encoder))
                            continue;
                        String ext;
                        int comma;
                        // Only the first listed extension is kept; for "abc,def" ext becomes
                        // "abc", while a string with no comma, or one that starts with a comma, is
                        // kept whole.
                        if ((comma = (ext = type.extensions().getString()).indexOf(',')) > 0)
                            ext = ext.substring(0, comma);
                        // Only muxers with no default video codec, or PNG as default, qualify.
                        // Those whose default audio codec equals the encoder go to the front, so
                        // list.get(0) prefers them, and among them the last one iterated wins.
                        if (type.video_codec() == avcodec.AV_CODEC_ID_NONE || type.video_codec() == avcodec.AV_CODEC_ID_PNG)
                            if (type.audio_codec() == encoder.id())
                                list.insertAt(0, new KeyValue(ext, type.name().getString()));
                            else
                                list.add(new KeyValue(ext, type.name().getString()));
                    }
                }
                // With no encoder for the id, or no qualifying muxer, the input file's own
                // extension is used.
                if (list.isEmpty())
                    cp.codec = FileUtils.getExtension(cp.inputFile.getName());
                else
                    cp.codec = (String) ((KeyValue) list.get(0)).key;
            }
        }
    }

    /**
     * Collects UI widget values into a {@link ConvertOptions} object.
     *
     * @param container     parent container that holds the UI controls
     * @param outputPos     index of the output file selector in the container
     * @param checkTracks   if {@code true}, require at least one selected stream track as conversion source
     * @param dispatch      context of the action
     * @param layer         layer selected as the conversion source
     * @param streamOffset  offset for the stream settings grid
     * @return The collected settings
     */
    public static ConvertOptions readStreams(Container container, int outputPos,
                                             boolean checkTracks, ActionDispatcher dispatch,
                                             Layer layer, int streamOffset) {
        var panel = (Container) container.getChild(container.childCount() - 1);
        var layout = (GridLayout) panel.layout;
        var cp = new ConvertOptions();
        var streams = cp.streams;
        // Add tracks to conversion settings
        for (int i = 0, cnt = container.childCount(); i < cnt; i++) {
            // A box tagged with an Integer instead of a TripleEntry becomes an entry with type
            // value 0 and a null label.
            if (container.getChild(i) instanceof CheckBox) {
                var checkbox = (CheckBox) container.getChild(i);
                var widget = (Button) checkbox;
                if (checkbox.checked)
                    if (widget.tag instanceof TripleEntry)
                        streams.add((TripleEntry) widget.tag);
                    else
                        streams.add(new TripleEntry(Integer.valueOf(((Integer) widget.tag).intValue()), Integer.valueOf(0), null));
            }
        }
        // The message comes from resource 1000001, and the exception stops the read before any
        // file is resolved.
        if (checkTracks && cp.streams.isEmpty())
            throw new IllegalArgumentException(dispatch.resources.getString(1000001, null));
        cp.inputFile = layer.getFile();
        cp.duration = layer.getSpan();
        cp.outputFile = resolveFile(container, outputPos);
        Dimension2 size;
        // When readRange gives null, the video rows are skipped and the offset drops by 9, so
        // offset 0 makes the rows 9 to 14 below read rows 0 to 5.
        if ((size = ExportSupport.readRange(panel, dispatch.resources, streamOffset, new Dimension2())) == null)
            streamOffset -= 9;
        else {
            cp.width = size.width;
            cp.height = size.height;
            // The video settings occupy column 1, rows streamOffset + 2 through streamOffset + 7.
            cp.codec = ((FontBuilder) layout.getItem(1, streamOffset + 2)).describe();
            cp.frameRate = (Double) ((TextField) layout.getItem(1, streamOffset + 3)).getValue(0D);
            var entry = (KeyValue) ((ValueAttribute) layout.getItem(1, streamOffset + 4)).getCurrentValue();
            cp.filterChain = (String) entry.value;
            cp.threads = (Integer) entry.key;
            cp.preset = (String) ((ValueAttribute) layout.getItem(1, streamOffset + 5)).getCurrentValue();
            cp.bitrate = (Integer) ((ValueAttribute) layout.getItem(1, streamOffset + 6)).getCurrentValue();
            cp.quality = (Integer) ((TextField) layout.getItem(1, streamOffset + 7)).getValue(0);
            // A grid with fewer than 12 rows returns here without resolveFormat, so codec keeps
            // the described value.
            if (layout.getRowCount() < 12)
                return cp;
        }
        cp.startFrame = (Integer) ((TextField) layout.getItem(1, streamOffset + 9)).getValue(0);
        cp.endFrame = (Integer) ((TextField) layout.getItem(1, streamOffset + 10)).getValue(0);
        var entry = (KeyValue) ((ValueAttribute) layout.getItem(1, streamOffset + 11)).getCurrentValue();
        cp.audioCodec = (String) entry.value;
        cp.codecId = (Integer) entry.key;
        cp.container = (String) ((ValueAttribute) layout.getItem(1, streamOffset + 12)).getCurrentValue();
        cp.alphaMode = (Integer) ((ValueAttribute) layout.getItem(1, streamOffset + 13)).getCurrentValue();
        cp.sampleRate = (Integer) ((TextField) layout.getItem(1, streamOffset + 14)).getValue(0);
        // Exactly one selected stream with type value 97 clears codec, so that resolveFormat
        // derives it from codecId.
        if (cp.streams.size() == 1 && ((Integer) ((TripleEntry) cp.streams.get(0)).value).intValue() == 97)
            cp.codec = null;
        // If codec is still set from the grid, resolveFormat returns at once.
        resolveFormat(cp);
        return cp;
    }

    @Override
    final void populateDetails(Container container, ActionDispatcher dispatch, Layer layer, BaseWidget self) {
        // The output selector is child 3, at least one stream is required, and the grid rows start
        // at offset 0.
        var cp = readStreams(container, 3, true, dispatch, layer, 0);
        // The job title is resource 10011 plus the input file name, and cp is passed as the only
        // argument.
        dispatch.session.getWorkspace().getStatusPanel().controller.enqueue(MediaConverter.class,
                new StringBuilder(String.valueOf(dispatch.resources.getString(10011, null))).append(" ").
                append(layer.getFile().getName()).toString(), new Object[]{cp});
    }
}
