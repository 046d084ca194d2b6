/*
 * Parses a PNG stream into a list of checksum-validated chunks and reads image width and height
 * from the IHDR chunk. Reading checks a fixed leading signature value, then loops over length,
 * type, body and CRC for each chunk, rejecting any chunk whose CRC fails. It stops after IEND, or
 * after IHDR in header-only mode, where any other first chunk is refused.
 */
package lib;

import java.io.InputStream;

public final class PngReader {
    public final ObjectList2 chunks;
    private static final byte[] headerType;
    private static final byte[] endType;

    /**
     * Keeps IEND last: a chunk added while IEND ends the list is inserted just before it,
     * otherwise appended. With [IHDR, IEND], adding IDAT gives [IHDR, IDAT, IEND].
     */
    public final void addChunk(final PngChunk object) {
        int size;
        if ((size = this.chunks.size()) > 0) {
            byte[] lastType = ((PngChunk)this.chunks.get(size - 1)).getType();
            byte[] end = endType;
            if (ScanlineEncoder.mismatchBytes(end, end.length, lastType, lastType.length) == 0) {
                this.chunks.insertAt(size - 1, object);
                return;
            }
        }

        this.chunks.add(object);
    }

    private void readChunks(final InputStream stream, final boolean headerOnly)  {
        if (StreamCopier.readLong(stream) != -8552249625308161526L) throw new UnsupportedOperationException();

        // One buffer holds the length, then the type, then the CRC; the chunk copies type and CRC
        // bytes, so reusing it leaves earlier chunks unchanged.
        byte[] buffer = new byte[4];
        while (StreamCopier.readHeader(stream, buffer) > 0) {
            int length = Bytes.readInt(buffer);
            StreamCopier.readBlock(stream, buffer, 4, true);

            // In header-only mode the first chunk must be IHDR, and the stream is rejected before
            // that chunk's body is read.
            if (headerOnly && ScanlineEncoder.mismatchBytesFull(buffer, headerType) != 0) {
                throw new UnsupportedOperationException();
            }

            PngChunk chunk = new PngChunk(buffer);
            chunk.readData(stream, length);
            StreamCopier.readBlock(stream, buffer, 4, true);
            chunk.setCrc(buffer);
            if (!chunk.isCrcValid()) throw new UnsupportedOperationException();
            this.addChunk(chunk);
            if (headerOnly && ScanlineEncoder.mismatchBytesFull(chunk.getType(), headerType) == 0
                    || ScanlineEncoder.mismatchBytesFull(chunk.getType(), endType) == 0) {
                break;
            }
        }
    }

    public final int getHeight() {
        // Height is the int at offset 4 of the IHDR body; if no IHDR was read, findChunk returns
        // null and this call fails.
        return findChunk(headerType).readInt(4);
    }

    private PngChunk findChunk(final byte[] type) {
        for(Object element : chunks.elements())
        {
            PngChunk c = (PngChunk)element;
            if(ScanlineEncoder.mismatchBytesFull(type, c.getType()) != 0) continue;
            return c;
        }
        return null;
    }

    public final int getWidth() {
        // Width is the int at offset 0 of the IHDR body.
        return findChunk(headerType).readInt(0);
    }

    public PngReader(InputStream stream, boolean headerOnly) {
        this.chunks = new ObjectList();
        this.readChunks(stream, headerOnly);
    }

    public PngReader(final InputStream inputStream) {
        this(inputStream, false);
    }

    /**
     * Creates an empty chunk list without reading any stream.
     */
    private PngReader() {
        this.chunks = new ObjectList();
    }

    static {
        headerType = "IHDR".getBytes();
        endType = "IEND".getBytes();
    }
}
