/*
 * Builds the settings form for the frame-grid export and turns it back into a queued job. populate
 * lays out a two-column GridLayout, with labels in column 0 and editors in column 1, and
 * populateDetails later reads the editors back by row index. The row order in populate and the
 * indexes in populateDetails must therefore stay in step. populateDetails packs the values into a
 * SpectrogramParams and enqueues SpectrogramExporter, which calls writeStreamInfo here to build
 * its header text.
 */
package lib;

import java.util.Map;

/**
 * Settings page for exporting a grid of frames taken from a media file as a single image.
 * <p>
 * Contains the grid size (columns and rows), margin and padding between cells, header
 * options, font and color settings and the image format settings.
 */
public final class SpectrogramPage extends PanelBuilder {
    @Override
    final int getIndex() {
        return 10005;
    }

    @Override
    @SuppressWarnings("unchecked")
    final void populate(Container container, ActionDispatcher dispatch, Layer layer) {
        // Columns
        var layout = new GridLayout();
        container.layout = layout;
        var strings = dispatch.resources;
        var label = new TextLabel().setTextAndRefresh(strings.getString(10501, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        // Defaults are 3 columns, 6 rows, margin and padding of 10, and font size 16.
        // populateDetails parses these with Integer.parseInt, so non-numeric text throws
        // NumberFormatException.
        label = new TextField()
                .setTextAndRefresh("3", true, true);
        container.add(layout.setItem(1, layout.getRowCount() - 1, label), -1);
        // Rows
        label = new TextLabel().setTextAndRefresh(strings.getString(10502, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        label = new TextField()
                .setTextAndRefresh("6", true, true);
        container.add(layout.setItem(1, layout.getRowCount() - 1, label), -1);
        // Margin
        label = new TextLabel().setTextAndRefresh(strings.getString(10507, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        label = new TextField()
                .setTextAndRefresh("10", true, true);
        container.add(layout.setItem(1, layout.getRowCount() - 1, label), -1);
        // Padding
        label = new TextLabel().setTextAndRefresh(strings.getString(10508, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        label = new TextField()
                .setTextAndRefresh("10", true, true);
        container.add(layout.setItem(1, layout.getRowCount() - 1, label), -1);
        // File name
        label = new TextLabel().setTextAndRefresh(strings.getString(10503, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        // Row 4 holds the file name checkbox, which is read back as showFileName.
        container.add(layout.setItem(1, layout.getRowCount() - 1,
            new CheckBox().setChecked(true)
                .setTextAndRefresh(strings.getString(10504, null), true, true)), -1);
        // Stream details
        var checkbox = new CheckBox().setChecked(true)
            .setTextAndRefresh(strings.getString(10505, null), true, true);
        // Added straight into column 1 with no label, making row 5, read as showStreams.
        layout.addItem(1, checkbox);
        container.add(checkbox, -1);
        // Selected time range
        checkbox = new CheckBox().setTextAndRefresh(strings.getString(10506, null), true, true);
        layout.addItem(1, checkbox);
        container.add(checkbox, -1);
        // Font
        label = new TextLabel().setTextAndRefresh(strings.getString(10001012, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        int pos = layout.getRowCount() - 1;
        var selector = new TextSelector();
        FontLoader.createFont();
        // Preselects "Monospaced" at row 7; populateDetails reads the chosen name back as
        // fontName.
        container.add(layout.setItem(1, pos, selector
            .addAll(FontLoader.listFontFamilies()).setSelectedName("Monospaced")
            .setToolTip(strings.getString(10001023, null))), -1);
        // Font size
        label = new TextLabel().setTextAndRefresh(strings.getString(10001014, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        container.add(layout.setItem(1, layout.getRowCount() - 1, new TextField()
            .setTextAndRefresh("16", true, true)), -1);
        // Background color
        label = new TextLabel().setTextAndRefresh(strings.getString(2003, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        // The picker at row 9 starts at -1 and the one at row 10 at opaque black; they become
        // xOffset and yOffset.
        container.add(layout.setItem(1, layout.getRowCount() - 1, new ColorPicker(-1)), -1);
        // Text color
        label = new TextLabel().setTextAndRefresh(strings.getString(10509, null), true, true);
        layout.addItem(0, label);
        container.add(label, -1);
        container.add(layout.setItem(1, layout.getRowCount() - 1, new ColorPicker(0xFF000000)), -1);
        // Separator
        var div = new DividerLine(1);
        // Row 11 is a divider in both columns.
        layout.addItem(0, div);
        container.add(div, -1);
        container.add(layout.setItem(1, layout.getRowCount() - 1, new DividerLine(1)), -1);
        // Image format settings
        ExportSupport.addFormatLabels(container, strings, layer, 960, 0, "png", "jpg");
        // Hides the item in column 1 of row 13.
        layout.getItem(1, 13).setVisibleAndRefresh(false, false, false);
    }

    /**
     * Writes each entry as a space, the key, '=', the value and '\n', e.g. " title=Intro\n"; keys
     * and values must be Strings or the casts fail.
     */
    private static void writeEntries(SortedMap entries, CharBuffer buf) {
        for (Map.Entry entry : (Iterable<Map.Entry>) entries.keys()) {
            buf.appendRepeat(' ', 1);
            buf.append((String) entry.getKey());
            buf.appendRepeat('=', 1);
            buf.append((String) entry.getValue());
            buf.appendRepeat('\n', 1);
        }
    }

    /**
     * Appends header text to buf and returns the same buffer. The output is an optional title
     * line, the file size and duration, an optional metadata block and then, when showStreams is
     * set, one line per video or audio stream plus a subtitle summary. separate adds an extra line
     * separator before each stream block.
     */
    public static CharBuffer writeStreamInfo(Canvas2 info, StringTable strings, long duration,
                                             long fileSize, boolean showSize, String title,
                                             boolean showStreams, boolean showMetadata,
                                             boolean showCount, boolean separate, CharBuffer buf) {
        if (title != null) {
            buf.append(title);
            buf.append(SystemInfo.getLineSeparator());
        }
        if (showSize) {
            // No line break follows the size, so the duration lands on the same line.
            buf.append(strings.getString(6029, null)).append(": ");
            buf.append(Bytes.scale(fileSize, 100, 1024));
            buf.appendRepeat('B', 1);
            buf.appendRepeat(' ', 1);
        }
        // Duration
        buf.append(strings.getString(6030, null)).append(": ");
        Bytes.formatTime(duration, ":", null, buf);
        buf.append(SystemInfo.getLineSeparator());
        // Created even when showMetadata is false; the per-stream blocks below use it too.
        var metadata = new FlexMap();
        if (showMetadata) {
            buf.append(strings.getString(6031, null)).append(": ").append(SystemInfo.getLineSeparator());
            info.readMetadata(metadata);
            writeEntries(metadata, buf);
        }
        if (showStreams) {
            // One instance is reused for every video stream's frame size.
            var size = new Dimension2();
            var subtitles = new ObjectList();
            // Only stream types 0, 1 and 3 produce output; any other type adds nothing.
            for (int i = 0, cnt = info.getStreamCount(); i < cnt; i++)
                switch (info.getStreamType(i)) {
                    // Video stream
                    case 0 -> {
                        if (separate)
                            buf.append(SystemInfo.getLineSeparator());
                        buf.append(strings.getString(6032, null)).append(": ");
                        buf.append(info.getCodecName(info.getCodecId(i)));
                        long rate;
                        // The bitrate is shown only when the estimate derived from fileSize is
                        // positive.
                        if ((rate = info.estimateBitrate(i, fileSize)) > 0L)
                            buf.appendRepeat(' ', 1).append(strings.getString(6033, null)).append(": ")
                                    .append(Bytes.scale(rate, 100, 1000)).appendRepeat('b', 1);
                        buf.appendRepeat(' ', 1).append(strings.getString(6029, null)).append(": ");
                        info.getFrameSize(size, i);
                        // The frame rate is rounded up, so 29.97 prints as 30.
                        buf.append(size.width).appendRepeat('x', 1).append(size.height).appendRepeat('@', 1)
                                .append((int) Math.ceil(info.getFrameRate(i)));
                        buf.appendRepeat(' ', 1).append(strings.getString(6034, null)).append(": ").append(info.formatRate(info.getTimeBase(i)));
                        buf.append(SystemInfo.getLineSeparator());
                        if (showMetadata) {
                            buf.append(strings.getString(6031, null)).append(": ").append(SystemInfo.getLineSeparator());
                            info.readStreamMetadata(i, (FlexMap) metadata.copy());
                            writeEntries(metadata, buf);
                        }
                    }
                    // Audio stream
                    case 1 -> {
                        if (separate)
                            buf.append(SystemInfo.getLineSeparator());
                        buf.append(strings.getString(6035, null)).append(": ");
                        buf.append(info.getCodecName(info.getCodecId(i)));
                        String lang;
                        // The language is omitted when it is blank or "und".
                        if (!StringUtils.isBlank(lang = info.getLanguage(i)) && !"und".equals(lang))
                            buf.appendRepeat(' ', 1).append(strings.getString(6036, null)).append(": ").append(lang);
                        buf.appendRepeat(' ', 1).append(strings.getString(6037, null)).append(": ")
                                .append(info.getChannelLayout(i));
                        buf.appendRepeat(' ', 1).append(strings.getString(6038, null)).append(": ")
                                .append(Bytes.scale(info.getSampleRate(i), 1, 1000));
                        long rate;
                        if ((rate = info.estimateBitrate(i, fileSize)) > 0L)
                            buf.appendRepeat(' ', 1).append(strings.getString(6033, null)).append(": ")
                                    .append(Bytes.scale(rate, 100, 1000)).appendRepeat('b', 1);
                        buf.append(SystemInfo.getLineSeparator());
                        if (showMetadata) {
                            buf.append(strings.getString(6031, null)).append(": ").append(SystemInfo.getLineSeparator());
                            info.readStreamMetadata(i, (FlexMap) metadata.copy());
                            writeEntries(metadata, buf);
                        }
                    }
                    // Subtitle stream
                    case 3 -> subtitles.add(info.getLanguage(i));
                    default -> {
                    }
                }
            // Summary format: label, count, then the languages in parentheses, so two subtitles in
            // "eng" and "fre" give ": 2(eng,fre)".
            if (showCount && !subtitles.isEmpty()) {
                if (separate)
                    buf.append(SystemInfo.getLineSeparator());
                buf.append(strings.getString(203, null)).append(": ");
                buf.append(subtitles.size());
                buf.appendRepeat('(', 1);
                for (int i = 0, cnt = subtitles.size(); i < cnt; i++)
                    buf.append((String) subtitles.get(i)).appendRepeat(',', 1);
                // Removes the trailing comma; the list is non-empty here, so there is always one
                // to remove.
                buf.setLength(buf.length - 1);
                buf.appendRepeat(')', 1).append(SystemInfo.getLineSeparator());
            }
        }
        return buf;
    }

    @Override
    final void populateDetails(Container container, ActionDispatcher dispatch, Layer layer, BaseWidget self) {
        // layer must be a ScaledClip; it supplies the output file and colorMode.
        var clip = (ScaledClip) layer;
        var layout = (GridLayout) container.layout;
        // Setup conversion parameters
        var ps = new SpectrogramParams();
        // The width comes from the format controls that start at row 12.
        ps.width = ExportSupport.readRange(container, dispatch.resources, 12, new Dimension2()).width;
        ps.inputFile = resolveFile(container, 3);
        ps.codec = ExportSupport.readFileName(container, 12);
        ps.height = ExportSupport.readQuality(container, 12);
        ps.columns = Integer.parseInt(((FontBuilder) layout.getItem(1, 0))
            .describe());
        ps.rows = Integer.parseInt(((FontBuilder) layout.getItem(1, 1))
            .describe());
        ps.margin = Integer.parseInt(((FontBuilder) layout.getItem(1, 2))
            .describe());
        ps.padding = Integer.parseInt(((FontBuilder) layout.getItem(1, 3))
            .describe());
        ps.showFileName = ((Toggleable) layout.getItem(1, 4)).isEnabled();
        ps.showStreams = ((Toggleable) layout.getItem(1, 5)).isEnabled();
        // Assigns and tests at once; markers are read only when the row 6 box is checked.
        if (ps.hasTimeRange = ((Toggleable) layout.getItem(1, 6)).isEnabled()) {
            // Time range to process
            var selection = dispatch.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar();
            var start = selection.combineAt(new ObjectList(), -5452717);
            var end = selection.combineAt(new ObjectList(), -13792021);
            // A missing marker on either side aborts with message string 10909 instead of queuing
            // the job.
            if (start == null || start.isEmpty() || end == null || end.isEmpty())
                throw new UnsupportedOperationException(dispatch.resources.getString(10909, null));
            start.unmodifiable();
            end.unmodifiable();
            // min and max order the markers, so markers at 8000 and 2000 give a range of 2000 to
            // 8000.
            ps.startTime = MathUtils.min((Long) start.get(0), (Long) end.get(0));
            ps.endTime = MathUtils.max((Long) start.get(0), (Long) end.get(0));
        }
        ps.fontName = ((FontBuilder) layout.getItem(1, 7)).describe();
        ps.fontSize = Integer.parseInt(((FontBuilder) layout.getItem(1, 8)).describe());
        // The color text is parsed with Bytes.parseIntValue, not Integer.parseInt.
        ps.xOffset = Bytes.parseIntValue(((ColorPicker) layout.getItem(1, 9)).describe());
        ps.yOffset = Bytes.parseIntValue(((ColorPicker) layout.getItem(1, 10)).describe());
        ps.outputFile = clip.getFile();
        ps.colorMode = clip.index2;
        // The title is string 10005 plus the layer's file name; ps travels as args[0] to
        // SpectrogramExporter.writeArgs.
        dispatch.session.getWorkspace().getStatusPanel().controller.enqueue(SpectrogramExporter.class, new StringBuilder(String.valueOf(dispatch.resources.getString(10005, null))).
            append(" ").append(layer.getFile().getName()).toString(), new Object[]{ps});
    }
}
