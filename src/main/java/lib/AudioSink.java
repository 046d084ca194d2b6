package lib;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

public abstract class AudioSink {

    private static ObjectList registry;
    public final int sampleRate;
    public final int frameSize;
    private final byte[] buffer;
    private final long maxValue;
    private boolean enabled;
    private EventHandler callback;
    /** while disabled: System.nanoTime() at which the blocks skipped so far have played */
    private long playedUntil;




    /**
     * Only ready sources are added, and each one only once.
     */
    public static void register(ImageSource waveReaderSrc) {
        if (waveReaderSrc.isReady()  && !registry.contains(waveReaderSrc)) {
            registry.append(waveReaderSrc);
        }
    }
    public static Deque2 registeredNames(){
        final Deque2 result = new QueueStore();
        for (int kWaves = registry.size; --kWaves >= 0; ) {
            result.pushAll(((ImageSource) registry.get(kWaves)).getSamples());
        }
        return result;
    }
    /**
     * Returns 0 when no provider gives a nonzero answer.
     */
    public static byte findFirst(FilterKey sampleIndex, int var) {
        byte secondClass;
        for (int kWaves = registry.size; --kWaves >= 0; ) {
          // only the provider that listed the device can answer for it
          if (registry.get(kWaves) == sampleIndex.owner && (secondClass = ((ImageSource) registry.get(kWaves)).sampleAt(sampleIndex, var)) != 0) {
                return secondClass;
            }
        }
        return 0;
    }
    public static FilterKey lookup(final Iterable allSampleItems, String namePattern, int sampleType) {
       return (FilterKey) Lookup.findMatch(allSampleItems, namePattern, 4);
    }
    public static AudioSink open2(FilterKey e, StreamFormat existingInput, boolean realtime, double queueTime, int position){
        StreamFormat desiredInput = new StreamFormat(existingInput.rate, existingInput.bitDepth, 1);

        // lower the bit depth a byte at a time until the source accepts the format
        while (desiredInput.bitDepth > 8 && e.owner.sampleAtPoint(e, desiredInput) != 1) {
            desiredInput.bitDepth -= 8;
        }

        // Only the bit depth is negotiated. The probing used one channel, and the final request
        // gets the original channel count back.
        desiredInput.channels = existingInput.channels;
        return e.owner.sampleRegion(e, desiredInput, realtime, queueTime, position);

    }
    /**
     * Each buffer must be a FloatBuffer with at least bufSize floats remaining, and the read
     * advances its position.
     */
    public static int readBuffers(final int channelCount, final Buffer[] buffer, float[][] out, int bufSize) {
        for (int d = 0; d < channelCount; d++) {
            ((FloatBuffer) buffer[d]).get(out[d], 0, bufSize);
        }
        return bufSize;
    }
    /**
     * buffer holds exactly one frame, so this is the channel count the sink was built for.
     */
    public final int frameCount() {return this.buffer.length / frameSize; }
    public boolean isRealtime() {
        return true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isEnabled() {
        return this.enabled;
    }
    public abstract void setVolume(float volume);
    protected abstract void writeBytes(byte[] buf, int bufLen);
    /**
     * flushHandler is called after every frame with the channel count, the samples and the
     * position.
     */
    protected void renderBlock(byte[] buf, int bufLen, EventHandler flushHandler, int cc, float[][] samples, int sampleOffset) {
        this.writeBytes(buf, bufLen);
        if (flushHandler != null) flushHandler.onEvent(cc, samples, sampleOffset);
    }
    public abstract void prepare();
    public abstract void drain();
    public void waitForBuffer() throws InterruptedException {
        drain();
    }
    public void clearBuffer(){
        Arrays.fill(this.buffer, (byte) 0);
    }

    public void pause(){

    }
    public void resume(){

    }
    public abstract void stop();
    public void setErrorHandler(EventHandler eventHandler) {this.callback = eventHandler;}


    /**
     * Clamps to [-1, 1], scales by sampleMax and truncates toward zero. At 16 bits, 0.5 becomes
     * 16383 and -1 becomes -32767.
     */
    private static void writeSample(long sampleMax, float[][] samples, final int cc, int bufPos, int frameSize, byte[] buffer, int currentWriteOffset) {
        float sVal = samples[cc][bufPos];
        if (sVal < -1.0f) {
            sVal = -1.0f;
        } else if (sVal > 1.0f) {
            sVal = 1.0f;
        }
        Bytes.writeLong((long) (sampleMax * sVal), frameSize, buffer, currentWriteOffset);
    }

    public AudioSink(StreamFormat waveInfo) {

        this.enabled = true;
        // One frame is bytes per sample times channels, e.g. 6 bytes for 24-bit stereo.
        this.buffer = new byte[waveInfo.bitDepth / 8 * waveInfo.channels];
        if ((waveInfo.bitDepth < 8) || (waveInfo.bitDepth > 64) || (waveInfo.bitDepth % 8) != 0) {
            throw new IllegalArgumentException(String.valueOf(waveInfo.bitDepth));
        }
        this.sampleRate = waveInfo.rate;
        this.frameSize = waveInfo.bitDepth / 8;
        // The largest positive sample, e.g. 32767 at 16 bits. At 64 bits the shift reaches the
        // sign bit, and subtracting 1 wraps to Long.MAX_VALUE.
        this.maxValue = (1L << (waveInfo.bitDepth - 1)) - 1L;
    }
    /**
     * Sends one whole frame per position, from bufPos for remainingBuf positions. With fewer
     * channels than the frame holds, the remaining slots keep whatever was last written to them.
     */
    public void render(float[][] samples, int channelCount, int bufPos, int remainingBuf) {
        if (isEnabled()) {
            final int localBufPos = bufPos + remainingBuf;
            // writeBytes always receives the whole frame, whatever channelCount is.
            final int currentWriteOffset = this.buffer.length;
            if (this.buffer.length < channelCount * frameSize) {
                // more channels given than the frame holds: the extra ones are dropped
                for (; bufPos < localBufPos; bufPos++) {
                    int currentWriteOffset2 = 0;
                    for (int cc = 0; cc < channelCount && currentWriteOffset2 < currentWriteOffset; cc++, currentWriteOffset2 += frameSize) {
                        writeSample(this.maxValue, samples, cc, bufPos, frameSize, this.buffer, currentWriteOffset2);
                    }
                    renderBlock(this.buffer, currentWriteOffset, this.callback, channelCount, samples, bufPos);
                }
            }
            else {
                for (; bufPos < localBufPos; ++bufPos) {
                    for (int cc = 0, currentWriteOffset1 = 0; cc < channelCount; cc++, currentWriteOffset1 += frameSize) {
                        writeSample(this.maxValue, samples, cc, bufPos, frameSize, this.buffer, currentWriteOffset1);
                    }
                    renderBlock(this.buffer, currentWriteOffset, this.callback, channelCount, samples, bufPos);
                }
            }
        }
        else if (isRealtime()) {
            // while disabled, a realtime sink still takes as long as the skipped block would play, on a clock
            // of its own (a sleep runs over, and a block of 1 ms would take longer); it starts again after a pause
            final long now = System.nanoTime();
            // Being more than 100 ms behind means playback stopped, so the clock restarts at now
            // instead of catching up.
            if (now - this.playedUntil > 100000000L)
                this.playedUntil = now;
            // For example, 480 samples at 48000 Hz add 10 ms.
            this.playedUntil += remainingBuf * 1000000000L / sampleRate;
            try {
                // The sleep is in whole milliseconds; the remainder stays in playedUntil and is
                // counted next time.
                Thread.sleep(Math.max(0L, this.playedUntil - now) / 1000000L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }

    }
    public void render(float[][] samples){
       // Plays every channel from the start, taking all channels to be as long as channel 0.
       render(samples, samples.length, 0, samples[0].length);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        registry = new ObjectList();
    }
}
