/*
 * Writes gzip output at compression level 2 by resetting the inherited deflater's level after
 * construction.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public final class FastGzipOutputStream
        extends GZIPOutputStream {
    public FastGzipOutputStream(OutputStream out) throws IOException {
        super(out);
        this.def.setLevel(2);
    }
}
