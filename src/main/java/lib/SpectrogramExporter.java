/*
 * Renders a grid of sampled frames into one image. SpectrogramPage.populateDetails fills a
 * SpectrogramParams and enqueues this job, and writeArgs and readArgs carry those settings through
 * the job queue in a fixed field order. execute decodes frames from the encoder and draws a text
 * header plus a rows-by-columns grid of timestamped frames onto one texture, then writes it out.
 * The queue reads progress and outputPath through getProgress and getDetails while execute runs.
 */
package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background job that samples frames from a media file at even steps and draws them,
 * each with its timestamp, as a grid below a header of stream details into one image
 * (see {@link SpectrogramPage} for the user interface).
 */
public class SpectrogramExporter extends Job {
    /**
     * Percent complete, kept as a double: execute adds an equal share per drawn cell so it reaches
     * about 100 after the last cell, and getProgress truncates it.
     */
    private double progress;
    /**
     * Assigned only once execute has built the output name, so getDetails returns null before that
     * point.
     */
    private String outputPath;
    private SpectrogramParams params;

    public SpectrogramExporter() {
        progress = 0D;
    }

    @Override
    public final int getProgress() {
        return (int) progress;
    }

    @Override
    public final String getDetails() {
        return outputPath;
    }

    @Override
    public final void writeArgs(ValueWriter wr, Object... args) {
        SpectrogramParams ps;
        ps = this.params = (SpectrogramParams) args[0];
        wr.writeInt(AppSupport.getVersionMajor());
        wr.writeInt(ps.width);
        wr.writeString(ps.inputFile.getAbsolutePath());
        wr.writeString(ps.codec);
        wr.writeInt(ps.height);
        wr.writeLong(ps.startTime);
        wr.writeLong(ps.endTime);
        wr.writeInt(ps.columns);
        wr.writeInt(ps.rows);
        wr.writeInt(ps.margin);
        wr.writeInt(ps.padding);
        wr.writeBoolean(ps.showFileName);
        wr.writeBoolean(ps.showStreams);
        wr.writeBoolean(ps.hasTimeRange);
        wr.writeString(ps.fontName);
        wr.writeInt(ps.fontSize);
        wr.writeInt(ps.xOffset);
        wr.writeInt(ps.yOffset);
        wr.writeString(ps.outputFile.getAbsolutePath());
        wr.writeInt(ps.colorMode);
    }

    @Override
    public final void readArgs(ValueReader rd) {
        SpectrogramParams ps;
        ps = params = new SpectrogramParams();
        // Version
        rd.readInt();
        ps.width = rd.readInt();
        ps.inputFile = new File(rd.readString(0));
        ps.codec = rd.readString(0);
        ps.height = rd.readInt();
        ps.startTime = rd.readLong();
        ps.endTime = rd.readLong();
        ps.columns = rd.readInt();
        ps.rows = rd.readInt();
        ps.margin = rd.readInt();
        ps.padding = rd.readInt();
        ps.showFileName = rd.readBoolean();
        ps.showStreams = rd.readBoolean();
        ps.hasTimeRange = rd.readBoolean();
        ps.fontName = rd.readString(0);
        ps.fontSize = rd.readInt();
        ps.xOffset = rd.readInt();
        ps.yOffset = rd.readInt();
        ps.outputFile = new File(rd.readString(0));
        ps.colorMode = rd.readInt();
    }

    @Override
    public final boolean execute(StringTable strings) throws IOException {
        // Opened before the try, so the finally block only stops an encoder that exists;
        // stop(false) then runs on every return path, including cancellation and exceptions.
        var encoder = ExportSupport.openEncoder(params.outputFile, null, -1L, params.colorMode);
        try {
            progress = 0D;
            // Without a selected range, the sampled span runs from 0 to whatever
            // encoder.convertTime(1000L) returns.
            long startTime = 0L,
                endTime = encoder.convertTime(1000L);
            if (params.hasTimeRange) {
                startTime = params.startTime;
                endTime = params.endTime;
            }
            // Compute cell size
            int columnWidth, cellWidth = ((columnWidth = params.width) - params.margin *
                (params.columns + 1)) / params.columns;
            var size = new Dimension2(encoder.getWidth(), encoder.getHeight());
            size.setWidth(cellWidth);
            encoder.setRange(size.width, size.height);
            // Padding appears rows+2 times: above the header, between header and grid, between
            // rows and below the last row. With 6 rows, padding 10 and a frame height of 170 this
            // gives 1020 + 80 = 1100.
            int imageHeight = size.height * params.rows +
                params.padding * (params.rows + 2);
            // Build header text
            var builder = SpectrogramPage.writeStreamInfo(encoder.source, strings, endTime - startTime,
                params.outputFile.length(), !params.hasTimeRange, params.showFileName ? params.outputFile.getName() : null,
                params.showStreams, false, true, false, new CharBuffer());
            // Measure text height
            var picture = PictureLoader.create(1, 1, 0, true);
            var measureCanvas = picture.getCanvas();
            var ft = FontLoader.createFont(params.fontName, false, null, 0, params.fontSize);
            measureCanvas.attach(ft);
            int lineCount = 0;
            // Header height is the number of '\n' characters times the font line height; the draw
            // loop below splits on the same character, and split drops the trailing empty piece.
            for (int pos = builder.length; --pos >= 0; )
                if (builder.chars[pos] == '\n')
                    lineCount++;
            int textHeight = lineCount * measureCanvas.getHeight();
            measureCanvas.flush2();
            picture.flush();
            // Create composite texture
            var texture = PictureLoader.create(columnWidth, textHeight + imageHeight, 0, true);
            var canvas = texture.getCanvas();
            // Fills the whole texture using params.xOffset, which populateDetails reads from the
            // picker at grid row 9.
            canvas.drawRegion(params.xOffset, 0, 0, texture.getWidth(), texture.getHeight());
            canvas.attach(ft);
            // yOffset, read from the picker at row 10, is applied as the style for the header
            // lines.
            canvas.setStyle(params.yOffset);
            // Draw header text
            int rowCount = params.padding;
            for (var line : builder.toString().split("\n")) {
                canvas.drawString(line, params.margin, rowCount);
                rowCount += canvas.getHeight();
            }
            // The grid starts after the header plus two paddings: one above the header and one
            // below it.
            int startY = textHeight + (params.padding << 1);
            // Seek to start time
            if (FileBrowser.findFrame(encoder, startTime, 1000L) != null)
                startTime = encoder.getTimeMillis();
            else
                encoder.seekToMillis(startTime);
            PictureLoader frame = null;
            // Example: a span of 0 to 90000 ms over 6x3 cells gives a step of 5000 ms;
            // startTimestamp accumulates as a double so integer rounding does not build up across
            // cells.
            double step = (double) (endTime - startTime) / (params.rows * params.columns);
            // The written path is derived from inputFile and codec; outputFile only feeds the
            // encoder and the header's file size.
            outputPath = ExportSupport.buildOutputName(params.inputFile, params.codec, null);
            double startTimestamp = startTime, cellCount = 100D / (params.rows * params.columns);
            for (int count = 0; count < params.rows; count++) {
                // Checked once per row, not per cell; a stopped job returns true and a cancelled
                // one false, and neither writes the image.
                if (!running)
                    return true;
                else if (cancelled)
                    return false;
                for (int i = 0; i < params.columns; i++) {
                    // Decode next frame
                    frame = encoder.fillTexture(frame, true);
                    long timestamp = encoder.getTimeMillis();
                    builder.setLength(0);
                    int pixelX, pixelY;
                    // Draw frame
                    canvas.drawPicture(frame, (pixelX = params.margin + i * (frame.getWidth() + params.margin)),
                        (pixelY = startY + count * (frame.getHeight() + params.padding)));
                    // Draw timestamp overlay
                    Bytes.formatTime(timestamp, ":", null, false, builder);
                    int textWidth = canvas.writeChars(builder.chars, builder.length);
                    // Moves the label to the cell's bottom-right corner with a one-pixel inset,
                    // using the width returned by writeChars.
                    pixelX += frame.getWidth() - textWidth - 1;
                    pixelY = pixelY + (frame.getHeight() - canvas.getHeight() - 1);
                    // A black copy offset by one pixel is drawn first and white on top of it,
                    // giving a shadow.
                    canvas.setStyle(0xFF000000);
                    canvas.drawChars(builder.chars, 0, builder.length, pixelX + 1, pixelY + 1);
                    canvas.setStyle(0xFFFFFFFF);
                    canvas.drawChars(builder.chars, 0, builder.length, pixelX, pixelY);
                    // The next seek target is the previous target plus step, independent of where
                    // the decoder actually landed.
                    startTimestamp += step;
                    // Seek to next timestamp
                    encoder.seekToMillis((long) startTimestamp);
                    // For example, 18 cells add 100/18 ≈ 5.56 each.
                    progress += cellCount;
                }
            }
            canvas.flush2();
            // Write to file
            texture.writeTo(new FileOutputStream(outputPath), true, params.codec, params.height);
            return true;
        } finally {
            encoder.stop(false);
        }
    }
}
