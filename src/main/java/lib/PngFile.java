/*
 * Reads a frame container and can join several of them into a new file. The container has a
 * 14-byte header, a run of per-frame pixel blocks, and a frame index whose start position sits in
 * the file's last 8 bytes. The constructor parses the header and loads the index into
 * frameOffsets, which maps each frame's sorted long key to the start and end file offsets of its
 * block. readRow seeks to a block and decodes it row by row into an int array, either raw or
 * through the shared Inflater. writeMerged copies blocks byte for byte, rebases their keys so
 * appended files follow on, and writes a new index plus its pointer. Every reading method moves
 * the one shared file position, so each one seeks before it reads.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngFile {
    /**
     * Index of the frame used by readCurrentFrame and getCurrentOffset; writeMerged changes it and
     * leaves it at the last frame it copied from this file.
     */
    public int currentFrame;
    public final int width;
    public final int height;
    public final float scale;
    /**
     * Raw-deflate (no zlib header) inflater, created only when the low four bits of the flags byte
     * equal 1; readRow reuses it for every frame and close ends it.
     */
    private final Inflater inflater;
    /**
     * Set by readRow to the first byte read for the frame's last row; it stays 0 until a frame is
     * read, so isSupportedType returns false before then.
     */
    public int colorType;
    /**
     * Frame index: the key is the frame's long position key, and the value is a KeyValue holding
     * the block's start and end offsets in the file.
     */
    public final IntList frameOffsets;
    private final byte[] rowBuffer;
    private final ByteSourceInputStream source;
    private final String path;

    /**
     * Decodes the whole frame numbered rowIndex, not a single row, into tiles (width*height ints,
     * allocated when null) and returns it. It seeks input's RandomAccessStream to the block start.
     * Then, for every row, it reads one filter byte and lets ImageTiler.decodeFilteredRow consume
     * that row from the same source. Uncompressed blocks are pre-buffered one row at a time;
     * compressed blocks stream through the Inflater.
     */
    public int[] readRow(ByteSourceInputStream input, int rowIndex, Inflater inflater, int[] tiles, byte[] buffer) {
        if (tiles == null) {
            tiles = new int[this.width * this.height];
        }

        KeyValue range = (KeyValue)frameOffsets.valueAt(rowIndex);
        RandomAccessStream stream;
        (stream = (RandomAccessStream)input.source).seekTo((Long)range.key);

        int rowWidth = this.width;
        // Four bytes per pixel, e.g. width 100 gives 400; this is used as the per-row fill size
        // and as the inflater buffer size.
        int rowBytes = rowWidth << 2;
        int filter = 0;

        if (inflater == null) {
            int rows = this.height;

            for (int row = 0; row < rows; row++) {
                stream.fillBuffer(rowBytes);
                ImageTiler.decodeFilteredRow(filter = stream.read(), buffer, row, stream, tiles, rowWidth);
            }
        } else {
            // The inflater is shared across frames, and after decoding a previous frame it is
            // finished and would yield no more bytes unless reset.
            inflater.reset();
            InflaterInputStream inflated = new InflaterInputStream(input, inflater, rowBytes);
            BufferedInputStream buffered = new BufferedInputStream(inflated, rowBytes);
            ByteSource rowSource = new InputStreamSource(buffered, false);
            int rows = this.height;

            for (int row = 0; row < rows; row++) {
                ImageTiler.decodeFilteredRow(filter = rowSource.read(), buffer, row, rowSource, tiles, rowWidth);
            }
        }

        // Only the last row's filter byte is kept; with height 0 no row is read and this stores 0.
        colorType = filter;
        return tiles;
    }

    public final int[] readCurrentFrame(int[] tiles) {
        return readRow(source, currentFrame, inflater, tiles, rowBuffer);
    }

    public final int getFrameCount() {
        return frameOffsets.size();
    }

    public final long getFrameOffset(int frame) {
        return (Long)frameOffsets.keyAt(frame);
    }

    public final long getCurrentOffset() {
        return getFrameOffset(currentFrame);
    }

    /**
     * Locates and parses the frame index. The file's last 8 bytes give the index start, and every
     * byte between that start and those 8 bytes is the index body, which is inflated first when
     * flag bit 0x10 is set.
     */
    private static ParallelArrayMap readIndex(RandomAccessStream stream, int flags) {
        try {
            // the last 8 bytes hold the position of the frame index
            stream.seekTo(stream.file.length() - 8L);
            // The pointer is read through stream.file directly, bypassing the stream's buffer,
            // which is cleared here.
            stream.buffer = null;
            stream.seekTo(stream.file.readLong());
            // Example: in a 10,000-byte file whose pointer says 9,000, the index body is 10,000 -
            // 9,000 - 8 = 992 bytes.
            int size = (int) (stream.file.length() - stream.file.getFilePointer() - 8L);
            stream.fillBuffer(size);
            if ((flags & 0x10) == 16) {
                ByteSourceInputStream input = new ByteSourceInputStream(stream, false);
                InflaterInputStream in = new InflaterInputStream(input, new Inflater(true), size);
                // e records the first failure, so a failure while closing stream1 is attached to
                // it as suppressed instead of replacing it; a failure from the close alone is
                // thrown as is.
                Throwable e = null;
                try {
                    BufferedInputStream stream1 = new BufferedInputStream(in, size);
                    ParallelArrayMap index;
                    try {
                        index =
                                new ValueReader(stream1).readTypedArrays(0L, new KeyValue(0L, 0L), -1, -1);
                    } catch (Throwable e1) {
                        e = e1;
                        stream1.close();
                        throw e;
                    }
                    stream1.close();
                    return index;
                } catch (Throwable e1) {
                    if (e == null) {
                        e = e1;
                    } else if (e != e1) {
                        e.addSuppressed(e1);
                    }
                    throw e;
                }
            }
            return new ValueReader(stream).readTypedArrays(0L, new KeyValue(0L, 0L), -1, -1);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public PngFile seekToOffset(final long offset) {
        int i;

        // A missing key comes back as -1 - insertionPoint, so this selects the first frame whose
        // key exceeds offset; e.g. keys 0, 40, 80 with offset 50 give -3, then frame 2.
        if ((i = frameOffsets.indexOf(offset)) < 0) i = -1 - i;

        // An offset past the last key gives an insertion point equal to the frame count, which is
        // clamped to the last frame; e.g. offset 100 with the keys above also selects frame 2.
        if (i == getFrameCount()) currentFrame = getFrameCount() - 1;
        else currentFrame = i;

        return this;
    }

    public boolean isSupportedType() {
        if (colorType != 26 && colorType != 42) {
            return false;
        }
        return true;
    }

    public PngFile(final String fname) {
        try {
            // Three-byte scratch buffer passed to every decodeFilteredRow call.
            this.rowBuffer = new byte[3];
            this.path = fname;
            RandomAccessStream stream = new RandomAccessStream(new RandomAccessFile(fname, "r"));
            this.source = new ByteSourceInputStream(stream, true);
            // The first header byte is skipped. The second byte holds the flags: its low nibble
            // chooses frame compression and its bit 0x10 marks a compressed index.
            stream.read();
            int flags;
            if (((flags = stream.read()) & 0xf) == 1) this.inflater = new Inflater(true);
            else this.inflater = null;
            this.width = stream.readInt();
            this.height = stream.readInt();
            // The float is read through stream.file directly, so the stream's buffer is discarded
            // first.
            stream.buffer = null;
            this.scale = stream.file.readFloat();
            this.frameOffsets = readIndex(stream, flags);
            this.currentFrame = 0;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void close() {
        // end releases the Inflater's native memory.
        if (this.inflater != null) this.inflater.end();
        this.source.close();
    }

    /**
     * Writes this file's frames followed by every frame of each input path to outPath. The inputs
     * are opened up front and closed after writing; a null array copies only this file.
     */
    public final void mergeFiles(final String[] inputPaths, final String outPath) {
        if (inputPaths == null) {
            writeMerged(-1, -1, null, outPath, false);
        } else {
            PngFile[] files = new PngFile[inputPaths.length];
            int index = inputPaths.length;
            while (--index >= 0) files[index] = new PngFile(inputPaths[index]);

            writeMerged(-1, -1, files, outPath, false);

            index = inputPaths.length;
            while (--index >= 0) files[index].close();
        }
    }

    /**
     * Writes frames first..last of this file (a negative value means the first or last frame),
     * then every frame of each file in others, into a new file with this file's header and a
     * rebuilt index. Keys are rebased so this file starts at 0. Each following file starts one
     * step after the previous file's last key, where step is round(1000 / scale) using this file's
     * scale.
     */
    public final void writeMerged(int first, int last, final PngFile[] others, final String
            outPath, final boolean reverse) {
        try {
            File file = new File(outPath);

            // FileOutputStream truncates its target when opened, so writing onto the source would
            // destroy the frames still to be copied; this check must therefore run first.
            if (FileUtils.isSameFile(file, new File(this.path))) {
                throw new UnsupportedOperationException(outPath);
            }

            FileOutputStream fileOut = new FileOutputStream(file);
            try (BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut)) {
                CountingOutputStream out = new CountingOutputStream(bufferedOut);
                byte[] buffer = new byte[4096];
                RandomAccessStream input;
                (input = (RandomAccessStream)this.source.source).seekTo(0L);
                // The header is copied unchanged, so the merged file is read with this file's
                // flags, width, height and scale for every frame, including frames taken from
                // others.
                input.readFully(buffer, 0, 14);
                out.write(buffer, 0, 14);

                if (first < 0) first = 0;

                if (last < 0) last = this.getFrameCount() - 1;

                this.currentFrame = first;
                long baseOffset = this.getCurrentOffset();
                ParallelArrayMap index = new ParallelArrayMap();

                for (int frame = first; frame <= last; frame++) {
                    long start = out.count;
                    KeyValue range = (KeyValue)this.frameOffsets.valueAt(frame);
                    input.seekTo((Long)range.key);
                    StreamCopier.copyExactlyFrom(input, out, buffer, ((Long)range.value).longValue() - ((Long)range.key).longValue());
                    // Example: a first frame key of 100 gives a base of 100, so keys 100, 140, 180
                    // become 0, 40, 80; the value is the block's new start and end in the output.
                    index.append(Long.valueOf(((Long)this.frameOffsets.keyAt(frame)).longValue() - baseOffset),
                            new KeyValue(Long.valueOf(start), Long.valueOf(out.count)));
                }

                this.currentFrame = last;
                long step = Math.round(1000.0 / this.scale);
                // With scale 25, step is 40, and the keys above give endOffset 80 + 40 = 120,
                // which is the key the first appended frame receives.
                long endOffset = this.getCurrentOffset() - baseOffset + step;
                if (others != null && others.length > 0) {
                    int[] firsts;
                    // The -1 entries are always replaced by 0 and frameCount - 1 below, so every
                    // other file is copied in full.
                    Arrays.fill(firsts = new int[others.length], -1);
                    int[] lasts;
                    Arrays.fill(lasts = new int[others.length], -1);
                    int count = others.length;

                    for (int n = 0; n < count; n++) {
                        if (FileUtils.isSameFile(file, new File(others[n].path))) {
                            throw new UnsupportedOperationException(outPath);
                        }
                        if (firsts[n] < 0) firsts[n] = 0;
                        if (lasts[n] < 0) lasts[n] = others[n].getFrameCount() - 1;

                        others[n].currentFrame = firsts[n];
                        long otherBase = others[n].getCurrentOffset();
                        RandomAccessStream otherInput = (RandomAccessStream)others[n].source.source;
                        int frame = firsts[n];
                        int otherLast = lasts[n];

                        for (; frame <= otherLast; frame++) {
                            long start = out.count;
                            KeyValue range = (KeyValue)others[n].frameOffsets.valueAt(frame);
                            otherInput.seekTo((Long)range.key);
                            StreamCopier.copyExactlyFrom(otherInput, out, buffer, ((Long)range.value).longValue() - ((Long)range.key).longValue());
                            // An appended file whose keys begin at 500 maps its first frame to 120
                            // + 500 - 500 = 120 in the example above.
                            index.append(Long.valueOf(endOffset + ((Long)others[n].frameOffsets.keyAt(frame)).longValue() - otherBase),
                                    new KeyValue(Long.valueOf(start), Long.valueOf(out.count)));
                        }
                        // Moves past this file's last rebased key plus one step, so the next file
                        // follows on.
                        endOffset += others[n].getFrameOffset(otherLast) - otherBase + step;
                    }
                }

                if (reverse) Encoder.reverseEntries(index);

                // The index starts where the copied frames end, and the long written after it is
                // the pointer that readIndex reads from the last 8 bytes.
                long indexStart = out.count;
                ValueWriter writer;
                (writer = new ValueWriter(out)).writeTable(index);
                writer.writeLong(indexStart);
                writer.delegate.flush();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping or declaring it; the
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
