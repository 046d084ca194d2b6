/*
 * Background task that mixes all registered MixerStream buffers into one output sink, pausing 2 ms
 * between passes. The constructor opens a 32-bit output with AudioSink.open2 and attaches a
 * MixerDispatcher so output events reach the handlers in the static registry. Each mixInto pass
 * reads up to halfRate samples from every stream under the streams lock and sums their weight rows
 * into sums. It then divides each row by those sums, adds every stream into fresh output arrays
 * and renders them. start prepares the output before the task starts, and stop stops the output
 * first.
 */
package lib;

import java.util.Arrays;

public class MixerThread extends StoppableTask {
    /**
     * Maps each MixerStream to the handler given through its setErrorHandler; it is static, so
     * every mixer shares it.
     */
    static SortedMap registry = new FlexMap(11);

    final AudioSink output;
    final ObjectList2 streams = new ObjectList();
    /**
     * One slot per output channel, filled with new arrays on each pass.
     */
    private final float[][] frameBuffers;
    /**
     * Per-channel sum of stream weights, cleared to zero at the start of every pass.
     */
    private final float[] sums;
    /**
     * Half the output rate, and the most samples taken from each stream per pass.
     */
    final int halfRate;

    public MixerThread(FilterKey driverKey, StreamFormat format) {
        super();

        // Only 32-bit formats are accepted.
        if (format.bitDepth != 32) {
            throw new IllegalArgumentException(String.valueOf(format.bitDepth));
        }

        output = AudioSink.open2(driverKey, format, true, 500.0, 200);
        halfRate = format.rate / 2;
        output.setErrorHandler(new MixerDispatcher());
        this.frameBuffers = new float[format.channels][];
        sums = new float[frameBuffers.length];
    }

    @Override
    public final void start(int priority, boolean startImmediately) {
        output.prepare();
        super.start(priority, startImmediately);
    }

    @Override
    public final boolean stop(boolean force) {
        output.stop();
        return super.stop(force);
    }

    static void submit(MixerStream obj, EventHandler handler) {
        if (handler == null) {
            registry.remove(obj);
        } else {
            registry.put(obj, handler);
        }
    }

    private void mixInto(float[][] out, float[] channelSums) {
        float[] accum = channelSums;

        Arrays.fill(accum, 0.0F);

        float[][][] samples;
        IntList[] rows;

        MixerThread t = this;
        ObjectList2 streams = t.streams;

        // Streams are read under the list's lock so that a constructor or stop cannot change the
        // list mid-pass.
        synchronized (streams) {
            float[][][] mixed_buffers = new float[streams.size()][][];
            rows = new IntList[mixed_buffers.length];

            int i = mixed_buffers.length;
            while (--i >= 0) {
                MixerStream s = (MixerStream) t.streams.get(i);

                float[][] out_ = new float[s.frameCount()][];
                mixed_buffers[i] = out_;

                // A stream with nothing buffered gets no weight row, so it adds nothing to the
                // sums or to the output.
                if (s.readInto(out_, t.halfRate) != 0) {
                    int channels = out.length;
                    IntList summedRows = AsyncRenderBuffer.createWeights(out_.length, channels, s.volume);
                    rows[i] = summedRows;
                    AsyncRenderBuffer.accumulateRow(accum, summedRows);
                }
            }

            samples = mixed_buffers;
        }

        // Finds the longest array read for any output channel; when it stays 0, the pass renders
        // nothing.
        int ch = out.length;
        int max_length = 0;
        while (--ch >= 0) {
            int j = samples.length;
            // Scanning stops at the first stream with too few channels
            while (--j >= 0 && samples[j].length > ch) {
                max_length = MathUtils.max(max_length, samples[j][ch].length);
            }
        }

        if (max_length == 0) {
            return;
        }

        // New zeroed arrays, so the accumulation starts from silence.
        int channel_index = out.length;
        while (--channel_index >= 0) {
            out[channel_index] = new float[max_length];
        }

        int i = samples.length;
        while (--i >= 0) {
            IntList mix_scale;
            mix_scale = rows[i];
            if (mix_scale == null) {
                continue;
            }

            // Each weight row is divided in place by the summed weights before that stream's
            // samples are added.
            AsyncRenderBuffer.divideRows(mix_scale, mix_scale, accum);
            AsyncRenderBuffer.accumulate(samples[i], mix_scale, out);
        }

        output.render(out);
    }

    @Override
    public void run() {
        try {
            while (this.isStarted()) {
                float[][] temp = this.frameBuffers;
                float[] temp2 = this.sums;
                mixInto(temp, temp2);
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final String getThreadName() {
        return MixerThread.class.getSimpleName();
    }
}
