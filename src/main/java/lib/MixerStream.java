/*
 * Audio sink that does not play anything itself: it buffers rendered float samples per channel so
 * that one shared MixerThread can pull them and mix them with other streams. The public
 * constructor creates and starts that shared mixer on first use, and each stream adds itself to
 * the mixer's stream list; stop removes it. render appends to the per-channel buffers while
 * holding the lock on the buffer array. readInto drains them for the mixer, and drain waits until
 * they are empty. release stops the shared mixer and clears it, so the next stream creates a new
 * one.
 */
package lib;

public class MixerStream extends AudioSink {
    /**
     * Shared by all streams; it is null until the first public constructor call, and again after
     * release.
     */
    private static MixerThread sharedMixer;

    public static void release() {
        if (sharedMixer == null) {
            return;
        }
        sharedMixer.stop(true);
        sharedMixer = null;
    }

    /**
     * key and format matter only when the mixer is created; later calls return the existing mixer
     * whatever format they pass.
     */
    private static MixerThread getOrCreateMixer(FilterKey key, StreamFormat format) {
        if (sharedMixer == null) {
            sharedMixer = new MixerThread(key, format);
            sharedMixer.start(9, true);
        }

        return sharedMixer;
    }

    public MixerStream(FilterKey key, StreamFormat mixerFormat, StreamFormat streamFormat) {
        this(getOrCreateMixer(key, mixerFormat), streamFormat);
    }

    private final MixerThread mixer;
    private final int capacity;
    private final TextDownloader[] buffers;
    private long bytesWritten = 0L;
    float volume;

    private MixerStream(MixerThread mixer, StreamFormat format) {
        super(format);

        // Samples are copied without resampling, so the stream rate must equal the mixer output's
        // sample rate.
        if (format.rate != mixer.output.sampleRate) {
            throw new IllegalArgumentException(String.valueOf(format.rate));
        }

        this.mixer = mixer;
        this.volume = 1.0F;
        // Capacity is the larger of twice halfRate and the stream rate. For 11025, halfRate 5512
        // doubled is 11024, so capacity is 11025.
        this.capacity = MathUtils.max(mixer.halfRate << 1, ((format.rate) * 1000) / 1000);
        buffers = new TextDownloader[format.channels];
        int i = buffers.length;
        while (--i >= 0) {
            buffers[i] = new TextDownloader(capacity);
        }
        MixerThread m = mixer;
        MixerStream self = this;
        // The add happens under the list's monitor because the mixer thread walks this list in
        // mixInto.
        synchronized (m.streams) {
            m.streams.add(self);
        }
    }

    @Override
    public final void stop() {
        MixerThread m = mixer;
        MixerStream self = this;
        MixerThread i = m;
        synchronized (m.streams) {
            i.streams.remove(self);
        }
    }

    /**
     * Called by the mixer. It trims count to the samples buffered in channel 0, gives each out
     * slot a new array of that length and moves that many samples out of the matching buffer. It
     * returns the trimmed count, which is 0 when nothing is buffered. out.length must not exceed
     * the number of channel buffers.
     */
    final int readInto(float[][] out, int count) {
        synchronized (buffers) {
            count = MathUtils.min(buffers[0].position, count);

            int i = out.length;
            while (--i >= 0) {
                out[i] = new float[count];

                TextDownloader buf = buffers[i];
                float[] out_ = out[i];

                drainChannel(buf, out_);
            }

            return count;
        }
    }

    /**
     * When dst is shorter than the buffered data, it copies dst.length samples, shifts the rest to
     * the front and returns the freed space to limit. Position 10 with dst length 4 leaves
     * position 6 and raises limit by 4. Otherwise it copies everything and resets the buffer.
     */
    private void drainChannel(TextDownloader src, float[] dst) {
        if (dst.length < src.position) {
            int i = dst.length;
            System.arraycopy(src.data, 0, dst, 0, i);
            // A zero-length destination copies nothing and leaves the buffer untouched.
            if (i != 0) {
                float[] values = src.data;
                System.arraycopy(values, i, values, 0, src.position - i);
                src.position -= i;
                src.limit += i;
            }
        } else {
            System.arraycopy(src.data, 0, dst, 0, src.position);
            src.reset();
        }
    }

    @Override
    public final void clearBuffer() {
        super.clearBuffer();

        // Takes the same lock as render and readInto, so a clear cannot interleave with an append
        // or a drain.
        synchronized (buffers) {
            int i = buffers.length;
            while (--i >= 0) {
                buffers[i].reset();
            }
        }
    }

    @Override
    public final void render(float[][] channels, int channelCount, int offset, int size) {
        synchronized (buffers) {
            int i = channelCount;
            while (--i >= 0) {
                appendChannel(size, channels, i, offset);
            }
            if (buffers[0].position > capacity) {
                int j = buffers.length;
                while (--j >= 0) {
                    buffers[j].reset();
                }

                Log.log((byte) 6, MixerStream.class.getName(), capacity);
            }
        }

        // Adds the per-channel sample count size, outside the lock.
        bytesWritten += (long) (size);
    }

    /**
     * limit is the free space after position. When it is too small, the array grows by max(size,
     * capacity), the old samples are copied over and limit is recomputed before size is taken off.
     * Length 100, position 90 and size 10 with capacity 44100 give length 44200 and, after the
     * append, limit 44100 and position 100.
     */
    private void appendChannel(int size, float[][] channels, int channel, int offset) {
        TextDownloader channel_buffer = buffers[channel];
        float[] src_data = channels[channel];
        int buffer_index = channel_buffer.position;
        // Using <= means the array also grows when the append would exactly fill it.
        if (channel_buffer.limit <= size) {
            float[] values = channel_buffer.data;
            channel_buffer.data = new float[values.length + MathUtils.max(size, channel_buffer.capacity)];
            System.arraycopy(values, 0, channel_buffer.data, 0, channel_buffer.position);
            channel_buffer.limit = channel_buffer.data.length - channel_buffer.position;
        }
        channel_buffer.limit -= size;
        System.arraycopy(src_data, offset, channel_buffer.data, buffer_index, size);
        channel_buffer.position += size;
    }

    @Override
    public final void render(float[][] data) {
        super.render(data);
    }

    @Override
    public final boolean isRealtime() {
        return false;
    }

    @Override
    public final void setErrorHandler(EventHandler listener) {
        MixerThread.submit(this, listener);
    }

    /**
     * Volume, raw bytes and prepare are ignored; the volume field the mixer reads stays at the 1.0
     * set in the constructor.
     */
    @Override
    public final void setVolume(float factor) {
    }

    @Override
    public final void writeBytes(byte[] data, int length) {
    }

    @Override
    public final void prepare() {
    }

    /**
     * Polls until every channel buffer is empty. Between checks it waits 2 ms on the buffers'
     * monitor, which releases the lock so readInto can drain them, and i++ makes the same channel
     * be tested again. It returns at once when there is no shared mixer.
     */
    @Override
    public final void drain() {
        try {
            if (sharedMixer == null) {
                return;
            }

            synchronized (buffers) {
                int i = buffers.length;
                while (--i >= 0) {
                    if (buffers[i].position > 0) {
                        buffers.wait(2L);
                        i++;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait and is thrown on as the original InterruptedException.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
