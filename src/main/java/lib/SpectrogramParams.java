/*
 * Plain holder for one frame-grid export, filled by SpectrogramPage.populateDetails or
 * SpectrogramExporter.readArgs and read by execute.
 */
package lib;

import java.io.File;

final class SpectrogramParams {
    int width;
    File inputFile;
    String codec;
    int height;
    long startTime;
    long endTime;
    int columns;
    int rows;
    int margin;
    int padding;
    boolean showFileName;
    boolean showStreams;
    boolean hasTimeRange;
    String fontName;
    int fontSize;
    int xOffset;
    int yOffset;
    File outputFile;
    int colorMode;

    SpectrogramParams() {
    }
}
