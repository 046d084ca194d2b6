package lib;

import java.nio.ByteBuffer;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * This class extends ThreadedAudioSink to implement pausing, and adds a 
 * buffer to reduce overhead.
 */
final class JavaSoundPausableOutput extends ThreadedAudioSink {
    
    /**
     * Javasound resource.
     */
    private final SourceDataLine line;
    
    /**
     * Array used to temporarily store bytes in a buffer.
     */
    private final ByteBuffer buffer3;
    
    /**
     * Constructor.
     */
    JavaSoundPausableOutput(Mixer.Info info, StreamFormat file, 
        double start, int bufferSize) {
        super(file, start, bufferSize);
        line = JavaSoundLineOutput.openLine(bufferSize, file, info);
        buffer3 = JavaSoundLineOutput.createBuffer(line);
    }
    
	/**
     * Calls <b>SourceDataLine.start</b> and <b>writeSilence</b>.
     */
	@Override
    public final void prepare() { 
        // The line runs before silence is written into its free space.
        line.start();
        super.prepare();
        JavaSoundLineOutput.writeSilence(line);
    }

	/**
     * Flushes the {@link #buffer3}.
     */
    @Override
    public final void drain() { 
        // Data in the superclass is drained before this buffer is written and the line drained.
        super.drain();
        if (buffer3.position() > 0) {
            line.write(buffer3.array(), 0, buffer3.position());
            buffer3.position(0);
        }
        line.drain();
    }

	/**
	 * Clears the buffer and flushes the line.
	 */
	@Override
	public final void clearBuffer() {
	    super.clearBuffer();	
	    // Clear {@link buffer} as well.
	    buffer3.position(0);
	    line.flush();
	}

    /**
     * Calls <b>clearBuffer</b> and closes the output line. 
     */
	@Override
    public final void stop() { 
		line.stop();
        // remaining bytes in <b>buffer</b> are not written out because
        // playback has stopped
        clearBuffer();
        line.close();
        // The superclass is stopped only after the line is closed.
        super.stop();
    }
    
    /**
     * Stops the SourceDataLine, blocking until all of its buffer is written
     * to the output.
     */
    @Override
    public final void pause() {
    	// Blocks until queued data has played, so pausing loses no audio.
    	line.drain();
    	line.stop();
    }
    
    /**
     * Starts the SourceDataLine.
     */
    @Override
    public final void resume() {
   		line.start();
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
        if (buffer3.remaining() < len) {
            // write out bytes that are currently in the buffer
        	line.write(buffer3.array(), 0, 
                            buffer3.position());
        	line.write(bytes, 0, len);
            buffer3.position(0);
        } else {
            buffer3.put(bytes, 0, len);
        }
    }
}
