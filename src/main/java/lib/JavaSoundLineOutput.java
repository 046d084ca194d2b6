package lib;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound output through JavaSound line output.
 */
final class JavaSoundLineOutput extends SpeedController {
    
    /**
     * Javasound resource.
     */
    private final SourceDataLine line;
    
    /**
     * Array used to temporarily store bytes in a buffer.
     */
    private final ByteBuffer buffer2;
    
    /**
     * Opens an output line for the given stream format.
     * 
     * @param info mixer to use, or null for the default one
     * @param format format specification of the audio stream
     * @param buffer0 requested buffer length
     * @return the output line
     */
    static SourceDataLine openLine(int buffer0, StreamFormat format, 
                                   Mixer.Info info) {
      try {
        // Signed, big-endian PCM. The sample size is taken from the magnitude of bitDepth.
        AudioFormat format2 = new AudioFormat(
            format.rate, 
            MathUtils.abs(format.bitDepth), 
            format.channels, 
            true, 
            true);
        int bufferSize = Lookup.computeSize((int) format2.getSampleRate(), 
                                  		   	format2.getSampleSizeInBits(), 
                                  		   	format2.getChannels(), buffer0);
        SourceDataLine line;
        if (info == null) {
        	line = AudioSystem.getSourceDataLine(format2);
    		line.open(format2, bufferSize);
        }
        else {
        	line = AudioSystem.getSourceDataLine(format2, info);
        	line.open(format2, bufferSize);
        }
        return line;
      }
      catch (Throwable e) {
        throw sneakyThrow(e);
      }
    }
    
    /**
     * Fills the free space of the line with silence, then flushes it.
     * 
     * @param line the line to prepare for output
     */
    static void writeSilence(SourceDataLine line) {
    	// Zero bytes are silence for signed PCM. The flush then discards whatever is still queued.
    	byte[] silence = new byte[line.available()];
    	line.write(silence, 0, silence.length);
        line.flush();
    }

    /**
     * Initializes the buffer.
     * 
     * @param line the line for whose format the buffer will be prepared
     * @return a buffer holding one twentieth of a second of frames
     */
    static ByteBuffer createBuffer(SourceDataLine line) {
        int frameSize = 
            line.getFormat().getFrameSize();
        // The frame size may be unspecified (not positive), so it is derived from the sample size
        // and channel count instead.
        if (frameSize <= 0) {
            frameSize = line.getFormat().getSampleSizeInBits() / 8 
                                                    * line.getFormat(). 
                                                           getChannels();
        }
        // Holds 1/20 s of frames. For example, 44100 Hz, 16-bit stereo gives 4 × 2205 = 8820
        // bytes.
        return ByteBuffer.allocate(
            frameSize * 
            (int) (line.getFormat().getSampleRate() / 20.0F));
    }
    
    /**
     * Opens the output line and its buffer.
     */
    JavaSoundLineOutput(Mixer.Info info, 
        StreamFormat file, int buffer0) {
        super(file);
        line = openLine(buffer0, file, info);
        buffer2 = createBuffer(line);
    }

	/**
     * Calls <b>SourceDataLine.start</b> and <b>writeSilence</b>.
     */
	@Override
    public final void prepare() { 
        line.start();
        writeSilence(line);
    }

	/**
     * Flushes the {@link #buffer2}.
     */
    @Override
    public final void drain() { 
        // Buffered bytes must reach the line before drain, or they would never play.
        if (buffer2.position() > 0) {
            line.write(buffer2.array(), 0, buffer2.position());
            buffer2.position(0);
        }
        line.drain();
    }

	/**
	 * Clears the buffer and flushes the line.
	 */
	@Override
	public final void clearBuffer() {
	    super.clearBuffer();
	    // clear {@link buffer2} as well
	    buffer2.position(0);
	    line.flush();
	}

    /**
     * Calls <b>clearBuffer</b> and closes the output line. 
     */
	@Override
    public final void stop() { 
		// Stopping first means the flush in clearBuffer discards queued data instead of playing
		// it.
		line.stop();
        // remaining bytes in <b>buffer2</b> are not written out because
        // playback has stopped
        clearBuffer();
        line.close();
    }
    
    /**
     * Writes to the buffer.
     * 
     * @param bytes the data to be written
     * @param len number of bytes to take from {@code bytes}
     */
    @Override
    public final void writeBytes(byte[] bytes, int len) { 
        // Buffered bytes are written before the new ones to keep their order. Data that does not
        // fit bypasses the buffer entirely.
        if (buffer2.remaining() < len) {
            // write out bytes that are currently in the buffer
        	line.write(buffer2.array(), 0, 
                            buffer2.position());
        	line.write(bytes, 0, len);
            buffer2.position(0);
        } else {
            buffer2.put(bytes, 0, len);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
        Throwable thrown) throws T {
        throw (T) thrown;
    }
}
