package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background job that samples frames from a media file at even steps and draws them,
 * each with its timestamp, as a grid below a header of stream details into one image
 * (see {@link SpectrogramPage} for the user interface).
 */
public class SpectrogramExporter extends BackgroundJob {
    private double progress;
    private String outputPath;
    private SpectrogramParams params;

    public SpectrogramExporter() {
        progress = 0D;
    }

    @Override
    public final int getProgressPercent() {
        return (int) progress;
    }

    @Override
    public final String getOutputPath() {
        return outputPath;
    }

    @Override
    public final void writeParams(ValueWriter wr, Object... args) {
        SpectrogramParams ps;
        ps = this.params = (SpectrogramParams) args[0];
        wr.write(FormatVersion.get());
        wr.write(ps.width);
        wr.write(ps.inputFile.getAbsolutePath());
        wr.write(ps.codec);
        wr.write(ps.height);
        wr.write(ps.startTime);
        wr.write(ps.endTime);
        wr.write(ps.columns);
        wr.write(ps.rows);
        wr.write(ps.margin);
        wr.write(ps.padding);
        wr.write(ps.showFileName);
        wr.write(ps.showStreams);
        wr.write(ps.hasTimeRange);
        wr.write(ps.fontName);
        wr.write(ps.fontSize);
        wr.write(ps.xOffset);
        wr.write(ps.yOffset);
        wr.write(ps.outputFile.getAbsolutePath());
        wr.write(ps.colorMode);
    }

    @Override
    public final void readParams(ValueReader rd) {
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
    public final boolean render(StringTable strings) throws IOException {
        var encoder = ExportSupport.openEncoder(params.outputFile, null, -1L, params.colorMode);
        try {
            progress = 0D;
            long startTime = 0L,
                endTime = encoder.peekTime(1000L);
            if (params.hasTimeRange) {
                startTime = params.startTime;
                endTime = params.endTime;
            }
            // Compute cell size
            int columnWidth, cellWidth = ((columnWidth = params.width) - params.margin *
                (params.columns + 1)) / params.columns;
            var size = new Dimension2(encoder.getWidth(), encoder.getHeight());
            size.setWidth(cellWidth);
            encoder.setSize(size.width, size.height);
            int imageHeight = size.height * params.rows +
                params.padding * (params.rows + 2);
            // Build header text
            var builder = SpectrogramPage.writeStreamInfo(encoder.info, strings, endTime - startTime,
                params.outputFile.length(), !params.hasTimeRange, params.showFileName ? params.outputFile.getName() : null,
                params.showStreams, false, true, false, new CharBuffer());
            // Measure text height
            var picture = PictureLoader.create(1, 1, 0, true);
            var measureCanvas = picture.getCanvas();
            var ft = FontLoader.load(params.fontName, false, null, 0, params.fontSize);
            measureCanvas.attach(ft);
            int lineCount = 0;
            for (int pos = builder.length; --pos >= 0; )
                if (builder.chars[pos] == '\n')
                    lineCount++;
            int textHeight = lineCount * measureCanvas.getLineHeight();
            measureCanvas.flush2();
            picture.close();
            // Create composite texture
            var texture = PictureLoader.create(columnWidth, textHeight + imageHeight, 0, true);
            var canvas = texture.getCanvas();
            canvas.drawRegion(params.xOffset, 0, 0, texture.getWidth(), texture.getHeight());
            canvas.attach(ft);
            canvas.setStyle(params.yOffset);
            // Draw header text
            int rowCount = params.padding;
            for (var line : builder.toString().split("\n")) {
                canvas.drawString(line, params.margin, rowCount);
                rowCount += canvas.getLineHeight();
            }
            int startY = textHeight + (params.padding << 1);
            // Seek to start time
            if (FileBrowser.findFrame(encoder, startTime, 1000L) != null)
                startTime = encoder.getTime();
            else
                encoder.seekTo(startTime);
            PictureLoader frame = null;
            double step = (double) (endTime - startTime) / (params.rows * params.columns);
            outputPath = ExportSupport.buildOutputName(params.inputFile, params.codec, null);
            double startTimestamp = startTime, cellCount = 100D / (params.rows * params.columns);
            for (int count = 0; count < params.rows; count++) {
                if (!running)
                    return true;
                else if (cancelled)
                    return false;
                for (int i = 0; i < params.columns; i++) {
                    // Decode next frame
                    frame = encoder.fillTexture(frame, true);
                    long timestamp = encoder.getTime();
                    builder.setLength(0);
                    int pixelX, pixelY;
                    // Draw frame
                    canvas.drawPicture(frame, (pixelX = params.margin + i * (frame.getWidth() + params.margin)),
                        (pixelY = startY + count * (frame.getHeight() + params.padding)));
                    // Draw timestamp overlay
                    Bytes.formatTime(timestamp, ":", null, false, builder);
                    int textWidth = canvas.measureChars(builder.chars, builder.length);
                    pixelX += frame.getWidth() - textWidth - 1;
                    pixelY = pixelY + (frame.getHeight() - canvas.getLineHeight() - 1);
                    canvas.setStyle(0xFF000000);
                    canvas.drawChars(builder.chars, 0, builder.length, pixelX + 1, pixelY + 1);
                    canvas.setStyle(0xFFFFFFFF);
                    canvas.drawChars(builder.chars, 0, builder.length, pixelX, pixelY);
                    startTimestamp += step;
                    // Seek to next timestamp
                    encoder.seekTo((long) startTimestamp);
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
