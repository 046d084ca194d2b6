/*
 * Holds one PNG chunk body either in memory or in a temporary file and keeps its CRC consistent
 * with whichever store is used. readData fills the chunk from a stream, setCrc records the
 * checksum read from the stream, calcCrc recomputes it over type plus body, and writeTo emits only
 * the body. Checked IOExceptions leave readData and calcCrc unwrapped through rethrow.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PngChunk extends PngChunkBase {
    public PngChunk(byte[] type) {
        super(type);
    }

    public final PngChunk readData(final InputStream stream, final int size)  {
        try {
            // large chunks are spooled to a temporary file instead of memory
            if (size > 4194304) {
                // For example, a 5,000,000-byte chunk exceeds 4 MiB (4 * 1024 * 1024) and goes to
                // disk, while a 4,000,000-byte chunk is read into an array.
                this.tempFile = File.createTempFile("PNGChunkBig", null);
                byte[] buffer = new byte[1024];
                try {
                    FileOutputStream output = new FileOutputStream(this.tempFile, false);

                    try {
                        StreamCopier.copyExactly(stream, output, buffer, size);
                    }
                    finally {
                        output.close();
                    }
                }
                catch (IOException e) {
                    // On a failed copy the partial file is removed and the field cleared, so later
                    // writeTo or calcCrc calls do not read a truncated body from disk.
                    this.tempFile.delete();
                    this.tempFile = null;
                    throw e;
                }
            }
            else {
                byte[] bytes = new byte[size];
                StreamCopier.readBlock(stream, bytes, bytes.length, true);
                this.setData(bytes);
            }
            return this;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final PngChunk setCrc(final byte[] source)  {
        // Copies exactly the first four bytes of source into the base class's CRC array, so source
        // must hold at least four bytes.
        System.arraycopy(source, 0, super.getCrc(), 0, 4);
        return this;
    }

    /**
     * Writes only the body; the length, type and CRC must be written by the caller around it.
     */
    public final PngChunk writeTo(final OutputStream stream) throws IOException {
        if (this.tempFile == null) stream.write(super.getData());
        else {
            byte[] buffer = new byte[1024];
            FileInputStream input = new FileInputStream(this.tempFile);

            try {
                StreamCopier.copy(input, stream, buffer, false);
            }
            finally {
                input.close();
            }

        }
        return this;
    }

    @Override
    public final PngChunk setData(final byte[] newData) {
        return (PngChunk)super.setData(newData);
    }

    @Override
    protected final int calcCrc() {
        try {
            // A spooled body is never passed to setData, so it must be checksummed by streaming
            // the temporary file in 1 KiB blocks after the type bytes.
            int spooled = this.tempFile == null ? 0 : 1;
            if (spooled != 0) {
                Crc32Checksum checksum;
                (checksum = new Crc32Checksum()).update(super.getType());
                byte[] buffer = new byte[1024];
                int read;
                FileInputStream input = new FileInputStream(this.tempFile);

                try {
                    while ((read = input.read(buffer)) > 0) {
                        checksum.update(buffer, 0, read);
                    }
                }
                finally {
                    input.close();
                }

                // The final complement matches the base-class calculation, so isCrcValid compares
                // both storage modes the same way.
                return ~checksum.crc;
            }
            return super.calcCrc();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Non-null exactly when the body lives on disk; writeTo and calcCrc choose their path by this
     * field.
     */
    public File tempFile;

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
