package lib;

import java.io.OutputStream;

import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;

final class OutputStreamWriteCallback extends Write_packet_Pointer_BytePointer_int {
	@Override
	public final int call(Pointer opaque, BytePointer buf, int buf_size) {
		try {
			// Fill a byte array using the buffer pointer
			byte[] byts = new byte[buf_size];
			// The OutputStream object corresponding to this AVIOContext is simply stored on a map
			OutputStream os = StreamRegistry.outputStreams.get(opaque);
			buf.get(byts, 0, buf_size);
			// And then we simply write it!
			os.write(byts, 0, buf_size);
			return buf_size;
		} catch (Throwable t) {
			System.err.println("Error on OutputStream.write(): " + t);
		}
		return -1;
	}
}
