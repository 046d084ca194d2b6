/*
 * Seek callback for FFmpeg custom output I/O: it returns 0 after looking up the opaque pointer in
 * the stream registry, or -1 when that lookup throws.
 */
package lib;

import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int;
import org.bytedeco.javacpp.Pointer;

final class OutputStreamSeekCallback extends Seek_Pointer_long_int {
	@Override
	public final long call(Pointer opaque, long iOffset, int iWhence) {
		try {
			// Look up the OutputStream object corresponding to this AVIOContext
			StreamRegistry.outputStreams.get(opaque);
			return 0;
		} catch (Throwable t) {
			System.err.println("Error on OutputStream.seek(): " + t);
		}
		// Reached only after a caught throwable, so the native caller gets -1.
		return -1;
	}
}
