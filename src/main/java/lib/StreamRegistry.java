package lib;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.javacpp.Pointer;

/** The output streams that custom AVIO contexts write to, looked up by the context's opaque pointer. */
final class StreamRegistry {
	static final Map<Pointer, OutputStream> outputStreams = new ConcurrentHashMap<>();
}
